#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window, with the score server stand-in
# (stubs/ScoreServer.java) on this machine. Without a display it runs under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${SCORE_PORT:-8765}"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
cat > target/solitaire.jad <<JAD
MIDlet-1: Solitaire, , App
MIDlet-Name: Solitaire
MIDlet-Vendor: Solitaire
MIDlet-Version: 1.0.1
Score-URL: http://localhost:$PORT/scores
JAD
java -cp "$CP" ScoreServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
EMU=(java -cp "$CP" org.microemu.app.Main --usesystemclassloader --device device/solitaire.xml --propertiesjad target/solitaire.jad App)
if [ -n "${DISPLAY:-}" ]; then "${EMU[@]}"; else xvfb-run -a "${EMU[@]}"; fi
