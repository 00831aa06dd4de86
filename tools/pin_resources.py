#!/usr/bin/env python3
"""Pins every resource under src/main/res to the id that src/main/java/com/velravik/ipcpad/R.java gives it.

  python3 tools/pin_resources.py          writes res/values/public.xml and res/values/ids.xml
  python3 tools/pin_resources.py --check  GEN_R_JAVA  fails unless aapt's generated R agrees with R.java
                                          on every resource that exists
"""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
r_java = os.path.join(top, 'src/main/java/com/velravik/ipcpad/R.java')


def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def existing():
    found, used_ids = set(), set()
    for folder in sorted(os.listdir(res)):
        path = os.path.join(res, folder)
        kind = folder.split('-')[0]
        for name in sorted(os.listdir(path)):
            text = open(os.path.join(path, name), encoding='utf-8', errors='replace').read() \
                if name.endswith('.xml') else ''
            used_ids.update(re.findall(r'@\+?id/(\w+)', text))
            if kind != 'values':
                found.add((kind, name.split('.')[0]))
            elif name not in ('public.xml', 'ids.xml'):
                for tag, attrs in re.findall(r'<(string-array|integer-array|array|string|color|dimen|item|style|plurals|bool|integer)\b([^>]*)>', text):
                    n = re.search(r'name="([\w.]+)"', attrs)
                    t = re.search(r'type="(\w+)"', attrs)
                    if not n or (tag == 'item' and not t):
                        continue
                    found.add((t.group(1) if t else 'array' if tag.endswith('array') else tag, n.group(1)))
    return found, used_ids


def main():
    ids = read_r(r_java)
    found, used_ids = existing()
    id_names = sorted(n for n in used_ids if ('id', n) in ids)
    for n in sorted(used_ids - set(id_names)):
        print('warning: id %s is not in R.java' % n)
    if len(sys.argv) > 2 and sys.argv[1] == '--check':
        generated = read_r(sys.argv[2])
        bad = [(k, n, hex(ids[(k, n)]), hex(generated.get((k, n), 0)))
               for (k, n) in sorted(found | {('id', n) for n in id_names})
               if (k, n) in ids and generated.get((k, n)) != ids[(k, n)]]
        for row in bad:
            print('R mismatch: %s.%s R.java %s, aapt %s' % row)
        sys.exit(1 if bad else 0)
    public = []
    for (kind, name) in sorted(found | {('id', n) for n in id_names}, key=lambda e: ids.get(e, 0)):
        if (kind, name) in ids:
            public.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, name, ids[(kind, name)]))
        else:
            print('warning: %s/%s is not in R.java' % (kind, name))
    head = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py from R.java; do not edit. -->\n<resources>\n'
    values = os.path.join(res, 'values')
    with open(os.path.join(values, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write(head + '\n'.join(public) + '\n</resources>\n')
    with open(os.path.join(values, 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write(head + ''.join('    <item type="id" name="%s" />\n' % n for n in id_names) + '</resources>\n')


main()
