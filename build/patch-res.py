#!/usr/bin/env python3
"""Patches a library's res folder in place so that aapt v1 with the API 29 framework reads it."""
import os, re, shutil, sys

res = sys.argv[1]
for folder in os.listdir(res):
    m = re.search(r'-v(\d+)$', folder)
    if m and int(m.group(1)) >= 30:
        shutil.rmtree(os.path.join(res, folder))

macros = {}
values_files = []
for folder in os.listdir(res):
    for name in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, name)
        if folder.startswith('values') and name.endswith('.xml'):
            values_files.append(path)
            with open(path, encoding='utf-8') as f:
                for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                    macros[k] = v.strip()

def inline(text):
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)

for folder in os.listdir(res):
    for name in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, name)
        if not name.endswith('.xml'):
            continue
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = inline(text)
        if folder.startswith('values'):
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
            new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)
