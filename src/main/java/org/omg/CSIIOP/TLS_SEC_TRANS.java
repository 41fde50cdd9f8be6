/*
 * Holds a TLS transport descriptor made of two short fields, which the helper types as association
 * options, and a list of transport addresses, and gives it value-based toString, equals and
 * hashCode. Each of these three methods keeps its own transient table, keyed by the current thread
 * and created lazily under a lock on the instance. A method records its thread on entry and
 * removes it on every return path, so a nested call on the same object from the same thread stops
 * early instead of recursing.
 */
package org.omg.CSIIOP;

/** 
 * <br> Description : struct TLS_SEC_TRANS
 */

public final class TLS_SEC_TRANS
	implements org.omg.CORBA.portable.IDLEntity
{	
	/**	 Attribute "target_supports" of type short	 */
	public short target_supports;
	/**	 Attribute "target_requires" of type short	 */
	public short target_requires;
	/**	 Attribute "addresses" of type TransportAddress[]	 */
	public TransportAddress addresses[];

	public TLS_SEC_TRANS() {}

	/**
	 * Stores the array reference as passed, so later changes the caller makes to that array show
	 * through this object.
	 */
	public TLS_SEC_TRANS(short target_supports, short target_requires, TransportAddress[] addresses)
	{
		this.target_supports = target_supports;
		this.target_requires = target_requires;
		this.addresses = addresses;
	}

	/**
	 * Threads that are currently inside toString on this object; an entry means the call is
	 * nested.
	 */
	private transient java.util.Hashtable<Thread, Object> _printMap = null;
	@Override
	public String toString()
	{
		StringBuffer _sb = new StringBuffer("struct org.omg.CSIIOP.TLS_SEC_TRANS {");
		Thread _thisThread = Thread.currentThread();
		boolean _first = false;
		// The thread that creates the table finds it empty, so _first lets that thread skip the
		// lookup.
		if(_printMap == null)
			synchronized(this)
			{
				if(_printMap == null)
				{
					_printMap = new java.util.Hashtable<>();
					_first = true;
				}
			}
		// A nested call from the same thread appends a short marker and returns instead of
		// printing the fields again.
		if(!_first && _printMap.get(_thisThread) != null)
		{
			_sb.append("...}");
			return _sb.toString();
		}
		_printMap.put(_thisThread, this);
		_sb.append("\n");
		_sb.append("short target_supports=");
		_sb.append(target_supports);
		_sb.append(",\n");
		_sb.append("short target_requires=");
		_sb.append(target_requires);
		_sb.append(",\n");
		_sb.append("org.omg.CSIIOP.TransportAddress[] addresses=");
		// A null array prints as null, and an empty one prints as {}.
		if(this.addresses == null)
		{
			_sb.append("null");
		}
		else
		{
			_sb.append("{");
			for(int addresses_i=0;addresses_i<this.addresses.length;addresses_i++)
			{
				_sb.append(this.addresses[addresses_i]);
				if(addresses_i<this.addresses.length-1)
					_sb.append(",");
			}
			_sb.append("}");
		}
		_sb.append("\n");
		// The entry is removed before returning so that a later, separate call from this thread
		// prints in full.
		_printMap.remove(_thisThread);
		_sb.append("}");
		return _sb.toString();
	}

	/**
	 * Maps each thread to the object this instance is currently being compared with.
	 */
	private transient java.util.Hashtable<Thread, Object> _cmpMap = null;
	@Override
	public boolean equals(Object o)
	{
		if ( this == o )
			return true;

		if(o == null)
			return false;

		Thread _thisThread = Thread.currentThread();
		boolean _first = false;
		if(_cmpMap == null)
			synchronized(this)
			{
				if(_cmpMap == null)
				{
					_cmpMap = new java.util.Hashtable<>();
					_first = true;
				}
			}
		if(!_first)
		{
			// If this thread is already comparing this object, the nested call answers by identity
			// with the object recorded at entry.
			Object _other = _cmpMap.get(_thisThread);
			if(_other != null)
				return o == _other;
		}

		if ( !(o instanceof TLS_SEC_TRANS) )
			return false;

		// The entry is recorded only after the type check, so every return below must remove it
		// again.
		_cmpMap.put(_thisThread, o);
		TLS_SEC_TRANS other = (TLS_SEC_TRANS)o;
		boolean _result = true;

		_result = _result && this.target_supports == other.target_supports;

		if(!_result)
		{
			_cmpMap.remove(_thisThread);
			return _result;
		}

		_result = _result && this.target_requires == other.target_requires;

		if(!_result)
		{
			_cmpMap.remove(_thisThread);
			return _result;
		}

		// The same array reference, including both being null, skips the element loop; otherwise a
		// null on one side or a length mismatch makes the objects unequal.
		if(this.addresses != other.addresses)
		{
			if (this.addresses == null || other.addresses == null || this.addresses.length != other.addresses.length ) {
				_result = false;
			} else {
				for (int addresses_i = 0; _result && addresses_i < this.addresses.length; ++addresses_i) {
					{
						// Elements match when both are null, or when both are non-null and equals
						// holds.
						_result = _result && ((this.addresses[addresses_i]==other.addresses[addresses_i]) ||
							(this.addresses[addresses_i]!=null && other.addresses[addresses_i]!=null &&
							 this.addresses[addresses_i].equals(other.addresses[addresses_i])));
						if(!_result)
						{
							_cmpMap.remove(_thisThread);
							return _result;
						}
					}
				}
			}
		}

		_cmpMap.remove(_thisThread);
		return _result;
	}

	/**
	 * Threads that are currently hashing this object, used to cut off recursive hashing.
	 */
	private transient java.util.Hashtable<Thread, TLS_SEC_TRANS> _hshMap = null;
	@Override
	public int hashCode()
	{
		int _result = 0;
		Thread _thisThread = Thread.currentThread();
		boolean _first = false;

		if(_hshMap == null)
			synchronized(this)
			{
				if(_hshMap == null)
				{
					_hshMap = new java.util.Hashtable<>();
					_first = true;
				}
			}
		// A nested hash of the same object by the same thread contributes 0.
		if(!_first && _hshMap.get(_thisThread) != null)
			return _result;

		_hshMap.put(_thisThread, this);

		{
			// The seed constant is mixed in first, then each field with a multiply-by-31 step; int
			// overflow wraps silently.
			_result = (_result * 31) + 1529344296;
			_result = (_result * 31) + this.target_supports;
		}

		{
			_result = (_result * 31) + this.target_requires;
		}

		// A null array adds nothing, and null elements are skipped without a placeholder, so
		// {a,null} and {null,a} hash alike because both mix in length 2 and then only a.
		if(this.addresses != null)
			{
				_result = (_result * 31) + this.addresses.length;
				for (int addresses_i = 0; addresses_i < this.addresses.length; ++addresses_i) {
					{
						if(this.addresses[addresses_i] != null)
							_result = (_result * 31) + this.addresses[addresses_i].hashCode();
					}
				}
			}

		_hshMap.remove(_thisThread);
		return _result;
	}
}
