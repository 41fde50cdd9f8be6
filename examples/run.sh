#!/usr/bin/env bash
# Builds the library and runs examples/SSLServerExample.java against it, with the test key store.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
store=src/test/resources/peer.p12
java -cp "target/classes:$(cat target/classpath.txt)" \
  -Dorg.omg.CORBA.ORBClass=com.inprise.vbroker.orb.ORB \
  -Dorg.omg.CORBA.ORBSingletonClass=com.inprise.vbroker.orb.ORB \
  -Djavax.net.ssl.keyStore=$store -Djavax.net.ssl.keyStorePassword=changeit \
  -Djavax.net.ssl.trustStore=$store -Djavax.net.ssl.trustStorePassword=changeit \
  examples/SSLServerExample.java
