#!/usr/bin/env bash
# Compiles the library and runs the example (src/example/java): a soft token in a temporary folder,
# or in the folder given as first argument.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath
java --add-exports java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED \
  -Dorg.slf4j.simpleLogger.defaultLogLevel=warn \
  -cp "target/classes:target/test-classes:$(cat target/example.classpath)" \
  de.norrivia.client.shared.example.SoftTokenExample "$@"
