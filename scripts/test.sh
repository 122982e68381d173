#!/usr/bin/env bash
# Builds the library and runs all tests. Needs the Debian packages softhsm2, pcscd, libpcsclite1
# and vsmartcard-vpcd; starts pcscd (with vpcd's virtual readers) when it is not running.
set -e
cd "$(dirname "$0")/.."
bash scripts/pcscd.sh
mvn -B test "$@"
