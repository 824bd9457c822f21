#!/usr/bin/env python3
"""Build step: swaps resource type ids 0x01 and 0x02 of the app's package after aapt.

aapt v1 always gives attr the type id 0x01, while R.java has array there. This rewrites the
compiled table, every compiled XML file of the apk and the generated library R classes, so that
array becomes 0x7f01 and attr 0x7f02. Usage: swap_types.py APK R_SOURCES_DIR
"""
import os, re, struct, sys, zipfile

REFS = {1, 2, 7, 8}  # reference, attribute and their dynamic forms


def swap(v):
    other = {0x7f01: 0x7f02, 0x7f02: 0x7f01}.get(v >> 16)
    return v if other is None else other << 16 | v & 0xffff


def fix_u32(b, at):
    struct.pack_into('<I', b, at, swap(struct.unpack_from('<I', b, at)[0]))


def fix_value(b, at):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if b[at + 3] in REFS:
        fix_u32(b, at + 4)


def fix_type(b, at):
    header, size = struct.unpack_from('<HI', b, at + 2)
    count, start = struct.unpack_from('<II', b, at + 12)
    for i in range(count):
        off = struct.unpack_from('<I', b, at + header + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = at + start + off
        esize, flags = struct.unpack_from('<HH', b, e)
        if flags & 1:  # a bag: parent, count, then (name, value) pairs
            fix_u32(b, e + 8)
            for j in range(struct.unpack_from('<I', b, e + 12)[0]):
                fix_u32(b, e + esize + 12 * j)
                fix_value(b, e + esize + 12 * j + 4)
        else:
            fix_value(b, e + esize)


def fix_table(data):
    b = bytearray(data)
    at = struct.unpack_from('<H', b, 2)[0]
    while at < len(b):
        kind, header, size = struct.unpack_from('<HHI', b, at)
        if kind == 0x0200 and struct.unpack_from('<I', b, at + 8)[0] == 0x7f:
            types = at + struct.unpack_from('<I', b, at + 268)[0]
            strings = types + struct.unpack_from('<H', b, types + 2)[0]
            a, c = struct.unpack_from('<II', b, strings)
            struct.pack_into('<II', b, strings, c, a)  # the type names "attr" and "array"
            sub = at + header
            while sub < at + size:
                skind, _, ssize = struct.unpack_from('<HHI', b, sub)
                if skind in (0x0201, 0x0202) and b[sub + 8] in (1, 2):
                    b[sub + 8] = 3 - b[sub + 8]
                if skind == 0x0201:
                    fix_type(b, sub)
                sub += ssize
        at += size
    return bytes(b)


def fix_xml(data):
    b = bytearray(data)
    at = struct.unpack_from('<H', b, 2)[0]
    while at < len(b):
        kind, header, size = struct.unpack_from('<HHI', b, at)
        if kind == 0x0180:  # the attribute ids of the file
            for p in range(at + header, at + size, 4):
                fix_u32(b, p)
        elif kind == 0x0102:  # a start tag and its attributes
            ext = at + header
            start, asize, count = struct.unpack_from('<HHH', b, ext + 8)
            for i in range(count):
                fix_value(b, ext + start + i * asize + 12)
        elif kind == 0x0104:  # text
            fix_value(b, at + header + 4)
        at += size
    return bytes(b)


def main(apk, rdir):
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i)) for i in z.infolist()]
    with zipfile.ZipFile(apk + '.tmp', 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = fix_table(data)
            elif info.filename.endswith('.xml') and data[:4] == b'\x03\x00\x08\x00':
                data = fix_xml(data)
            z.writestr(info, data)
    os.replace(apk + '.tmp', apk)
    for root, _, files in os.walk(rdir):
        for f in files:
            p = os.path.join(root, f)
            text = open(p).read()
            text = re.sub(r'0x7f0([12])', lambda m: '0x7f0' + ('2' if m[1] == '1' else '1'), text)
            open(p, 'w').write(text)


if __name__ == '__main__':
    main(*sys.argv[1:])
