#!/bin/sh
# make-token.sh ROOT NAME SUBJECT PIN: a stand-in USB key, the token ROOT/NAME, keys encrypted with PIN
set -e
mkdir -p "$1/$2"
for use in sign:digitalSignature enc:keyEncipherment; do
  openssl req -utf8 -x509 -newkey rsa:2048 -days 3650 -subj "$3" -addext "keyUsage=critical,${use#*:}" \
    -passout "pass:$4" -keyout "$1/$2/${use%%:*}.key" -out "$1/$2/${use%%:*}.crt" 2>/dev/null
done
echo iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGP4DwABAQEAsTj2FAAAAABJRU5ErkJggg== |
  openssl base64 -d > "$1/$2/seal.png"
