#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator on the current DISPLAY.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:copy-dependencies -DincludeScope=test -DoutputDirectory=target/lib
java -cp "target/app.jar:target/lib/*" org.microemu.app.Main --rms file --propertiesjad app.jad --appclassloader system App
