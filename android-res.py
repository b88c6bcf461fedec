#!/usr/bin/env python3
"""Build step for the Android parts that Maven has no plugin for (run by exec-maven-plugin).

1. Unpacks every AAR that copy-dependencies put in target/aars and puts its classes.jar and
   libs/*.jar onto the class path (target/classes).
2. Copies the AARs' res/ to target/aar-res, rewritten into the forms that aapt v1 reads.
3. Links src/main/res with them against android-all 14's framework resources into
   target/resources.ap_ (read by Robolectric) and target/R.txt.
4. Writes one R.java per AAR package with the final ids, into target/generated-sources/r.
   The app's own R stays the hand-written src/main/java/com/lanlato/obdscanner/R.java.
"""
import glob, io, os, re, shutil, subprocess, zipfile

base = os.path.dirname(os.path.abspath(__file__))
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
res_out = os.path.join(target, "aar-res")
r_out = os.path.join(target, "generated-sources", "r")


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.startswith("META-INF/") and not name.endswith("/"):
                jar.extract(name, classes)


def rewrite(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'(<attr[^>]*?) format="[^"]*"([^>]*name="android:)', r"\1\2", text)
    text = re.sub(r'(<attr[^>]*name="android:[^"]*"[^>]*?) format="[^"]*"', r"\1", text)
    return text.replace('"@id/', '"@+id/'), macros


def copy_res(src, dst):
    macros, files = {}, []
    for path in glob.glob(os.path.join(src, "*", "*")):
        out = os.path.join(dst, os.path.relpath(path, src))
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if path.endswith(".xml"):
            text, found = rewrite(open(path, encoding="utf-8").read())
            macros.update(found)
            files.append((out, text))
        else:
            shutil.copy(path, out)
    for out, text in files:
        for name, value in macros.items():
            text = text.replace("@macro/" + name, value)
        open(out, "w", encoding="utf-8").write(text)


def write_r(package, symbols, final):
    types = {}
    for line in symbols:
        kind, rtype, name = line.split(" ", 3)[:3]
        if (rtype, name) in final:
            types.setdefault(rtype, []).append((kind, name))
    if not types:
        return
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype, entries in sorted(types.items()):
        out.append("  public static final class %s {" % rtype)
        for kind, name in entries:
            kind, value = final[(rtype, name)]
            if kind == "int[]":
                out.append("    public static final int[] %s = %s;" % (name, value))
            else:
                out.append("    public static final int %s = %s;" % (name, value))
        out.append("  }")
    out.append("}")
    folder = os.path.join(r_out, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("\n".join(out) + "\n")


def main():
    shutil.rmtree(res_out, ignore_errors=True)
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    libraries, res_dirs = [], []
    for aar_path in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar_path)[:-4]
        with zipfile.ZipFile(aar_path) as aar:
            entries = aar.namelist()
            for jar in [e for e in entries if e == "classes.jar" or re.match(r"libs/[^/]+\.jar$", e)]:
                unpack_jar(io.BytesIO(aar.read(jar)))
            package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
            symbols = aar.read("R.txt").decode().splitlines() if "R.txt" in entries else []
            libraries.append((package, [l for l in symbols if l.strip()]))
            if any(e.startswith("res/") and not e.endswith("/") for e in entries):
                unpacked = os.path.join(target, "aar", name)
                shutil.rmtree(unpacked, ignore_errors=True)
                aar.extractall(unpacked, [e for e in entries if e.startswith("res/")])
                copy_res(os.path.join(unpacked, "res"), os.path.join(res_out, name))
                res_dirs += ["-S", os.path.join(res_out, name)]

    scratch = os.path.join(target, "aapt-r")
    os.makedirs(scratch, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                    "-I", os.path.join(target, "framework-res"),
                    "-S", os.path.join(base, "src", "main", "res")] + res_dirs +
                   ["-J", scratch, "--output-text-symbols", target,
                    "-F", os.path.join(target, "resources.ap_")], check=True)

    final = {}
    for line in open(os.path.join(target, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        final[(rtype, name)] = (kind, value)
    for package, symbols in libraries:
        write_r(package, symbols, final)


main()
