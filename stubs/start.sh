#!/usr/bin/env bash
# Starts the stand-in servers on 127.0.0.1 (cloud backend 18001, socket.io signalling 18002,
# help knowledge base and portal 18003) in the background; `stubs/start.sh stop` stops them.
cd "$(dirname "$0")"
if [ "${1:-}" = stop ]; then
  for p in run/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; done
  exit 0
fi
mkdir -p run
for s in cloud-server signal-server help-server; do
  [ -f "$s.js" ] || continue
  node "$s.js" > "run/$s.log" 2>&1 &
  echo $! > "run/$s.pid"
done
sleep 1
