#!/usr/bin/env python3
"""Writes the weather icons that MarkerLoadTask and ObservationListAdapter look up by name in
app.fragments.DrawableIds: one plain placeholder PNG each, and a public.xml that pins each icon's id
to its DrawableIds value. Colour tells the kind of weather, darker at night; the shape tells the
variant: a disc for a manual report, a square for an automatic station, a diamond for a photo."""
import os, re, struct, sys, zlib

ICON = re.compile(r'int ([a-z]+_0[1-6]_(?:jour|nuit)(?:_auto|_photo)?)=(\d+);')
KINDS = [  # (prefixes, rgb)
    (('degage',), (250, 200, 30)),
    (('voile', 'peunuageux'), (200, 200, 150)),
    (('nuageux', 'tresnuageux', 'couvert'), (140, 140, 150)),
    (('brouillard',), (185, 185, 200)),
    (('bruine', 'pluie', 'averse', 'inondation'), (40, 110, 220)),
    (('neige', 'averseneige', 'aversepluieneige', 'pluieneige'), (150, 220, 245)),
    (('orage', 'cumulonimbus', 'tornade', 'grele'), (140, 50, 170)),
    (('gelee', 'gresil', 'glacesol', 'bruineverglacante', 'pluieverglacante', 'brouillardgivrant'),
     (40, 200, 200)),
    (('canicule',), (220, 40, 30)),
]
WIND = (40, 160, 70)  # wind directions n, ne, ... so
SIZE = 32


def colour(base):
    best = None
    for prefixes, rgb in KINDS:
        for p in prefixes:
            if base.startswith(p) and (best is None or len(p) > best[0]):
                best = (len(p), rgb)
    return best[1] if best else WIND


def inside(variant, x, y):
    c = (SIZE - 1) / 2
    dx, dy = abs(x - c), abs(y - c)
    if variant == 'auto':
        return dx <= 12 and dy <= 12
    if variant == 'photo':
        return dx + dy <= 15
    return dx * dx + dy * dy <= 14 * 14


def png(rgb, variant):
    rows = b''
    for y in range(SIZE):
        rows += b'\0' + b''.join(bytes(rgb) + (b'\xff' if inside(variant, x, y) else b'\0')
                                 for x in range(SIZE))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', SIZE, SIZE, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def main(source, out):
    icons = ICON.findall(open(source).read())
    os.makedirs(os.path.join(out, 'drawable-nodpi'), exist_ok=True)
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    with open(os.path.join(out, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name, value in icons:
            f.write('    <public type="drawable" name="%s" id="0x%08x"/>\n' % (name, int(value)))
        f.write('</resources>\n')
    for name, _ in icons:
        base, time = re.match(r'([a-z]+)_0[1-6]_(jour|nuit)', name).groups()
        rgb = colour(base)
        if time == 'nuit':
            rgb = tuple(v * 3 // 5 for v in rgb)
        variant = 'auto' if name.endswith('_auto') else 'photo' if name.endswith('_photo') else 'manual'
        path = os.path.join(out, 'drawable-nodpi', name + '.png')
        if not os.path.exists(path):
            with open(path, 'wb') as f:
                f.write(png(rgb, variant))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
