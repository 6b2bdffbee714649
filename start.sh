#!/usr/bin/env bash
# Builds the MIDlet and starts it in a MicroEmulator window (240x320, saved data kept on disk),
# with the stand-ins beside it: the web stand-in is started in the same JVM and set as its HTTP proxy.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/pacman.jar:target/pacman-stubs.jar:$(cat target/classpath.txt)" stubs.WebStandIn \
    --resizableDevice 240 320 --rms file --appclassloader system pl.ctsms.pacman.PacmanMidlet
