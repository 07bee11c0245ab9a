#!/usr/bin/env python3
"""Stand-in for a CAS ER/AD scale on a serial port (the real scale is a device, not rebuilt here).

Makes a pseudo-terminal pair, links its POS end as a serial port name that jssc lists and answers
the CAS protocol on the other end: ENQ with ACK, DC1 with the 15-byte weight frame
SOH STX status sign weight(6) unit(2) BCC ETX EOT. The reading is read again from READING_FILE at
every request, one line "WEIGHT_KG [stable|unstable|overload] [UNIT]", for example "1.250",
"0.800 unstable", "-0.100", "20 overload", "1.250 stable lb"; an absent file reads as 0.000.

Usage (as root, to link under /dev): python3 cas_scale.py [LINK=/dev/ttyS90] [READING_FILE=cas_scale.txt]
"""
import os
import signal
import sys
import tty

STATES = {'stable': 'S', 'unstable': 'U', 'overload': 'F'}


def frame(reading_file):
    try:
        with open(reading_file) as f:
            words = f.read().split()
    except OSError:
        words = []
    weight = float(words[0]) if words else 0.0
    state = STATES[words[1] if len(words) > 1 else 'stable']
    unit = words[2] if len(words) > 2 else 'kg'
    body = ('%s%s%06.3f%2s' % (state, '-' if weight < 0 else ' ', abs(weight), unit[:2])).encode('ascii')
    bcc = 0
    for b in body:
        bcc ^= b
    return b'\x01\x02' + body + bytes([bcc]) + b'\x03\x04'


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else '/dev/ttyS90'
    reading_file = sys.argv[2] if len(sys.argv) > 2 else 'cas_scale.txt'
    master, slave = os.openpty()
    tty.setraw(slave)  # no echo of the frames back to this end
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('CAS scale on %s, reading from %s' % (link, reading_file), flush=True)
    try:
        while True:
            for byte in os.read(master, 64):
                if byte == 0x05:
                    os.write(master, b'\x06')
                elif byte == 0x11:
                    os.write(master, frame(reading_file))
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)


if __name__ == '__main__':
    main()
