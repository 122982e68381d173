#!/bin/sh
# Starts pcscd (with the vsmartcard vpcd reader driver) unless it runs already, and waits until
# its socket is there and vpcd listens for the virtual card on 127.0.0.1:35963.
set -e
if ! pidof pcscd >/dev/null 2>&1; then
  mkdir -p /run/pcscd
  pcscd
fi
i=0
until [ -S /run/pcscd/pcscd.comm ] && grep -qi ':8C7B [0-9A-F:]* 0A ' /proc/net/tcp /proc/net/tcp6 2>/dev/null; do
  i=$((i + 1))
  if [ "$i" -gt 100 ]; then
    echo "pcscd or vpcd did not come up" >&2
    exit 1
  fi
  sleep 0.1
done
