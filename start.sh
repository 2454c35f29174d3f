#!/usr/bin/env bash
# Builds the MIDlet, starts the game server stand-in on 127.0.0.1:18080 (the address app.jad
# names), then the MIDlet in MicroEmulator on the current DISPLAY; the stand-in stops with it.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:copy-dependencies -DincludeScope=test -DoutputDirectory=target/lib
java stubs/GameServer.java 18080 &
server=$!
trap 'kill $server' EXIT
sleep 2
java -cp "target/app.jar:target/lib/*" org.microemu.app.Main --rms file --propertiesjad app.jad --appclassloader system App
