"""Drops repeated <attr name="..."/> entries inside each declare-styleable of the values files
under the folder given, and the format of android: attributes there (a redefinition to it),
both of which aapt v1 refuses and newer tools accept."""
import os, re, sys

ANDROID_FORMAT = re.compile(r'<attr format="[^"]*" name="(android:[^"]+)"')
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'\s*<attr name="([^"]+)"\s*/>')


def dedupe(match):
    seen = set()

    def keep(attr):
        if attr.group(1) in seen:
            return ''
        seen.add(attr.group(1))
        return attr.group(0)

    body = ANDROID_FORMAT.sub(r'<attr name="\1"', match.group(2))
    return match.group(1) + ATTR.sub(keep, body) + match.group(3)


for root, _, names in os.walk(sys.argv[1]):
    for name in names:
        if name.endswith('.xml') and 'values' in root:
            path = os.path.join(root, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            fixed = STYLEABLE.sub(dedupe, text)
            if fixed != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(fixed)
