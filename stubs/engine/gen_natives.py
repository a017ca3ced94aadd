#!/usr/bin/env python3
"""Part of the engine stand-in (see build.sh): writes a C function for every native method declared in the
JNI headers that javac -h wrote, except those that engine.c defines itself. Each prints one line
"[engine] Class.method(args)" and returns a neutral value (0, false, null, or an empty string)."""
import glob, os, re, sys

hdr_dir, own_c = sys.argv[1], sys.argv[2]
own = set(re.findall(r"\b(Java_\w+)\s*\(", open(own_c).read()))
decl = re.compile(r"JNIEXPORT\s+(\w+)\s+JNICALL\s+(Java_\w+)\s*\(([^)]*)\);", re.S)
method = re.compile(r"\* Class:\s+(\S+)\s+\* Method:\s+(\S+)")
FMT = {"jint": ("%d", "(int)"), "jlong": ("%lld", "(long long)"), "jshort": ("%d", "(int)"),
       "jbyte": ("%d", "(int)"), "jchar": ("%d", "(int)"), "jfloat": ("%g", "(double)"),
       "jdouble": ("%g", "(double)")}
RET = {"void": "", "jstring": "return (*env)->NewStringUTF(env, \"\");", "jboolean": "return JNI_FALSE;"}

print('#include "engine.h"\n')
for path in sorted(glob.glob(os.path.join(hdr_dir, "*.h"))):
    text = open(path).read()
    names = method.findall(text)
    for (cls, meth), (rtype, sym, params) in zip(names, decl.findall(text)):
        if sym in own:
            continue
        types = [t.strip() for t in params.split(",")]
        args, fmts, vals = [], [], []
        for i, t in enumerate(types):
            args.append(f"{t} env" if i == 0 else f"{t} a{i}")
            if i < 2:
                continue
            if t == "jstring":
                fmts.append("%s"); vals.append(f"S(env, a{i}, b{i})")
            elif t == "jboolean":
                fmts.append("%s"); vals.append(f"a{i} ? \"true\" : \"false\"")
            elif t in FMT:
                fmts.append(FMT[t][0]); vals.append(f"{FMT[t][1]}a{i}")
            elif t.endswith("Array"):
                fmts.append("%s"); vals.append(f"A(env, a{i}, b{i})")
            else:
                fmts.append("%s"); vals.append(f"a{i} ? \"<object>\" : \"null\"")
        short = cls.split("_")[-1]
        bufs = "".join(f" char b{i}[256];" for i in range(2, len(types)))
        line = f"[engine] {short}.{meth}({', '.join(fmts)})"
        call = ", ".join([f'"{line}\\n"'] + vals)
        ret = RET.get(rtype, "return 0;")
        print(f"JNIEXPORT {rtype} JNICALL {sym}({', '.join(args)}) {{{bufs}\n  (void)a1; say({call}); {ret}\n}}\n")
