"""Stand-in for the analysis tools cov-manage-emit and cov-emit-java (stand-ins.md section 4).

Run by bin/cov-manage-emit and bin/cov-emit-java as: python3 cov_tools.py <tool> <args...>
(only bin/* become executable when the client unpacks the bundle, so this file is run via the interpreter).

Intermediate directory (idir) layout kept here:
  <idir>/emit/<host>/emit-db    placeholder file (the client only checks that it exists)
  <idir>/emit/<host>/tus.json   {"version": <tools version>, "nextId": <int>, "tus": [<unit>, ...]}
A unit is what list-json prints: {"id", "primaryFilename" (absolute), "primaryFileSizeInBytes",
"primaryFileHash" (MD5 hex), "language": "Java", "hasASTs"}. Ids are ints, kept per path across runs.

cov-emit-java rule: a source is a failed unit (hasASTs false) when it cannot be read or its text contains
"#error". Exit 1 with --enable-java-parse-error-recovery when any unit failed; with
--enable-java-per-file-error-recovery only when every unit failed; else 0. Units are recorded either way.
Tools version = first line of lib/VERSION (StandInServer writes it into the bundle), else 7.7.0-standin1.
Diagnostics go to stderr; stdin is never read.
"""
import codecs, hashlib, json, os, socket, sys

HERE = os.path.dirname(os.path.abspath(__file__))


def version():
    try:
        with open(os.path.join(HERE, "VERSION"), encoding="utf-8") as f:
            return f.readline().strip() or "7.7.0-standin1"
    except OSError:
        return "7.7.0-standin1"


def fail(msg, code=2):
    sys.stderr.write(msg + "\n")
    sys.exit(code)


def host_dir(idir):
    return os.path.join(idir, "emit", socket.gethostname())


def store_path(idir):
    return os.path.join(host_dir(idir), "tus.json")


def load(idir):
    if not os.path.isfile(store_path(idir)):
        fail("no emit database in %s" % idir)
    with open(store_path(idir), encoding="utf-8") as f:
        return json.load(f)


def save(idir, store):
    tmp = store_path(idir) + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(store, f, indent=1)
    os.replace(tmp, store_path(idir))


def parse(args, with_value):
    opts, rest, i = {}, [], 0
    while i < len(args):
        a = args[i]
        if a in with_value:
            if i + 1 >= len(args):
                fail("missing value for " + a)
            opts[a], i = args[i + 1], i + 2
        else:
            if a.startswith("-"):
                opts[a] = True
            else:
                rest.append(a)
            i += 1
    if "--dir" not in opts:
        fail("--dir is required")
    return opts, rest, os.path.abspath(opts["--dir"])


def read_arg(value):
    """An argument @utf8@<file> stands for the content of <file>."""
    if not value.startswith("@utf8@"):
        return value
    try:
        with open(value[6:], encoding="utf-8") as f:
            return f.read()
    except OSError as e:
        fail("cannot read argument file %s: %s" % (value[6:], e))


def manage(args):
    if "--ident" in args:
        print("cov-manage-emit version %s (stand-in)" % version())
        return 0
    opts, cmd, idir = parse(args, ("--dir", "--tu", "-tp"))
    if not cmd:
        fail("no command given")
    c = cmd[0]
    if c == "create":
        os.makedirs(host_dir(idir), exist_ok=True)
        db = os.path.join(host_dir(idir), "emit-db")
        if not os.path.exists(db):
            with open(db, "w") as f:
                f.write("stand-in emit database placeholder; the units are in tus.json\n")
        if not os.path.exists(store_path(idir)):
            save(idir, {"version": version(), "nextId": 1, "tus": []})
        return 0
    if c == "reset-host-name":
        emit = os.path.join(idir, "emit")
        hosts = sorted(h for h in os.listdir(emit) if os.path.isfile(os.path.join(emit, h, "emit-db"))) \
            if os.path.isdir(emit) else []
        if not hosts:
            fail("no emit database in %s" % idir, 1)
        if socket.gethostname() not in hosts:
            os.rename(os.path.join(emit, hosts[0]), host_dir(idir))
        return 0
    if c == "check-compatible":
        if not os.path.isfile(store_path(idir)):
            return 1
        return 0 if load(idir).get("version") == version() else 1
    store = load(idir)
    tus = store["tus"]
    if c == "list-json":
        print(json.dumps(tus, indent=1))
    elif c == "list":
        for t in tus:
            print("%d -> %s%s" % (t["id"], t["primaryFilename"], "" if t["hasASTs"] else " (no ASTs)"))
    elif c == "print-tuid":
        pattern = str(opts.get("-tp", ""))
        for t in tus:
            if ("success()" not in pattern or t["hasASTs"]) and ("failure()" not in pattern or not t["hasASTs"]):
                print(t["id"])
    elif c == "delete":
        ids = set(int(x) for x in str(opts.get("--tu", "")).split(",") if x.strip())
        if not ids:
            fail("delete needs --tu <id>[,<id>...]")
        store["tus"] = [t for t in tus if t["id"] not in ids]
        save(idir, store)
    else:
        fail("unknown command " + c)
    return 0


def emit_java(args):
    opts, rest, idir = parse(args, ("--dir", "--classpath", "--bootclasspath", "--encoding", "--source",
                                    "--compiler-outputs"))
    store = load(idir)
    for o in ("--classpath", "--compiler-outputs"):
        if o in opts:
            read_arg(opts[o])
    encoding = opts.get("--encoding", "utf-8")
    try:
        codecs.lookup(encoding)
    except LookupError:
        sys.stderr.write("unknown encoding %s, reading as latin-1\n" % encoding)
        encoding = "latin-1"
    sources = []
    for r in rest:
        sources += [line.strip() for line in read_arg(r).splitlines() if line.strip()]
    units = dict((t["primaryFilename"], t) for t in store["tus"])
    failed = 0
    for s in sources:
        path = s if os.path.isabs(s) else os.path.abspath(s)
        unit = {"primaryFilename": path, "primaryFileSizeInBytes": 0, "language": "Java", "hasASTs": False}
        try:
            with open(path, "rb") as f:
                data = f.read()
            unit.update(primaryFileSizeInBytes=len(data), primaryFileHash=hashlib.md5(data).hexdigest(),
                        hasASTs="#error" not in data.decode(encoding, "replace"))
            if not unit["hasASTs"]:
                sys.stderr.write("%s: error: #error found, unit not captured\n" % path)
        except OSError as e:
            sys.stderr.write("%s: error: cannot read: %s\n" % (path, e))
        failed += 0 if unit["hasASTs"] else 1
        old = units.get(path)
        if old:
            unit["id"] = old["id"]
        else:
            unit["id"], store["nextId"] = store["nextId"], store["nextId"] + 1
        units[path] = dict([("id", unit.pop("id"))] + list(unit.items()))
    store["tus"] = sorted(units.values(), key=lambda t: t["id"])
    save(idir, store)
    sys.stderr.write("%d of %d units captured\n" % (len(sources) - failed, len(sources)))
    per_file = "--enable-java-per-file-error-recovery" in opts
    return 1 if failed and (not per_file or failed == len(sources)) else 0


if __name__ == "__main__":
    if len(sys.argv) < 2 or sys.argv[1] not in ("cov-manage-emit", "cov-emit-java"):
        fail("usage: cov_tools.py cov-manage-emit|cov-emit-java <args>")
    sys.exit(manage(sys.argv[2:]) if sys.argv[1] == "cov-manage-emit" else emit_java(sys.argv[2:]))
