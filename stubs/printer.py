#!/usr/bin/env python3
"""Stand-in for the thermal printer on /dev/ttyMT0 (a device, plain).

Makes a pseudo-terminal, links it at PORT, appends every byte it receives to LOG and answers each
status query DLE EOT n with one status byte: normal, or paper out when started with 'paper-out'.
Usage: python3 stubs/printer.py PORT LOG [paper-out]
"""
import os
import sys
import tty

port, log = sys.argv[1], sys.argv[2]
status = b'\x72' if sys.argv[3:] == ['paper-out'] else b'\x12'
out = open(log, 'ab')
master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(port):
    os.remove(port)
os.symlink(os.ttyname(slave), port)
last = b''
while True:
    data = os.read(master, 4096)
    out.write(data)
    out.flush()
    os.write(master, status * (last + data).count(b'\x10\x04'))
    last = data[-1:]
