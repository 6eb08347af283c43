#!/usr/bin/env bash
# dcmtk peers for the DICOM nodes of config/imageGatewayConfig.xml, in data/dicom-peers:
# dcmqrscp as PACS1 on 11150 with three studies made by dump2dcm (PAT1: CT 2020-01-15 and MR
# 2021-06-10; PAT2: CT 2022-02-02), storescp as STORE1 on 11151 writing into data/dicom-peers/store.
# Usage: bash scripts/dicom-peers.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
D=data/dicom-peers
if [ "${1:-}" = stop ]; then
  kill "$(cat $D/dcmqrscp.pid)" "$(cat $D/storescp.pid)"
  rm -f $D/*.pid
  exit
fi
mkdir -p $D/db $D/studies $D/store
for s in "1 PAT1 20200115 CT" "2 PAT1 20210610 MR" "3 PAT2 20220202 CT"; do
  set -- $s
  uid=1.2.826.0.1.9.$1
  printf '%s\n' "(0002,0002) UI =SecondaryCaptureImageStorage" "(0002,0003) UI [$uid.1.1]" \
    "(0002,0010) UI =LittleEndianExplicit" "(0008,0016) UI =SecondaryCaptureImageStorage" \
    "(0008,0018) UI [$uid.1.1]" "(0008,0020) DA [$3]" "(0008,0030) TM [101010]" "(0008,0060) CS [$4]" \
    "(0010,0010) PN [Doe^John]" "(0010,0020) LO [$2]" "(0020,000d) UI [$uid]" "(0020,000e) UI [$uid.1]" \
    "(0020,0010) SH [S$1]" "(0028,0002) US 1" "(0028,0004) CS [MONOCHROME2]" "(0028,0010) US 2" \
    "(0028,0011) US 2" "(0028,0100) US 8" "(0028,0101) US 8" "(0028,0102) US 7" "(0028,0103) US 0" \
    "(7fe0,0010) OB 00\\01\\02\\03" > $D/studies/$1.dump
  dump2dcm $D/studies/$1.dump $D/studies/$1.dcm
done
cat > $D/dcmqrscp.cfg <<EOF
NetworkTCPPort = 11150
MaxPDUSize = 16384
MaxAssociations = 16
HostTable BEGIN
STORE1 = (STORE1, 127.0.0.1, 11151)
HostTable END
VendorTable BEGIN
VendorTable END
AETable BEGIN
PACS1 $(pwd)/$D/db RW (200, 1024mb) ANY
AETable END
EOF
[ -s $D/db/index.dat ] || dcmqridx $D/db $D/studies/*.dcm
dcmqrscp -c $D/dcmqrscp.cfg & echo $! > $D/dcmqrscp.pid
storescp -od $D/store 11151 & echo $! > $D/storescp.pid
