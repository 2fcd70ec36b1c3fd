#!/usr/bin/env python3
"""Pins the app's resources to the ids that src/main/java/com/rensavan/app/R.java gives them.

Writes <out>/values/public.xml with a <public> line for every id of R.java and every other
resource of R.java that src/main/res defines, and <out>/values/ids.xml declaring every id of
R.java (aapt pins no id that only a layout's @+id defines).  Usage: public_ids.py <out-res-folder>
"""
import os, re, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
r_java = open(os.path.join(ROOT, 'src/main/java/com/rensavan/app/R.java')).read()

defined = {}  # (type, R name) -> name as aapt knows it
for folder in os.listdir(RES):
    kind = folder.split('-')[0]
    for f in os.listdir(os.path.join(RES, folder)):
        if kind != 'values':
            defined[(kind, f.split('.')[0])] = f.split('.')[0]
            continue
        text = open(os.path.join(RES, folder, f)).read()
        for tag, attrs in re.findall(r'<([\w-]+)(\s[^>]*?)/?>', text):
            name = re.search(r'\bname="([^"]+)"', attrs)
            if not name:
                continue
            value_kind = re.search(r'\btype="(\w+)"', attrs).group(1) if tag == 'item' and 'type=' in attrs else tag
            value_kind = 'array' if value_kind.endswith('array') else value_kind
            defined[(value_kind, name.group(1).replace('.', '_'))] = name.group(1)

out = sys.argv[1]
os.makedirs(os.path.join(out, 'values'), exist_ok=True)
public, ids = [], []
for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    kind = block.group(1)
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+);', block.group(2)):
        if kind == 'id':
            ids.append('    <item type="id" name="%s"/>\n' % name)
        if kind == 'id' or (kind, name) in defined:
            public.append('    <public type="%s" name="%s" id="%s"/>\n' % (kind, defined.get((kind, name), name), value))
head = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
open(os.path.join(out, 'values', 'public.xml'), 'w').write(head + ''.join(public) + '</resources>\n')
open(os.path.join(out, 'values', 'ids.xml'), 'w').write(head + ''.join(ids) + '</resources>\n')
