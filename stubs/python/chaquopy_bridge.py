"""Bridge for the com.chaquo.python stand-in: one long-lived python3 process that the Java side
drives with JSON lines on stdin; answers, and the lines Python code prints, go back as JSON lines
on the original stdout.

Request:  {"id": n, "op": "import"|"get"|"call"|"str", "name": ..., "obj": ref, "args": [...]}
          (an argument {"ref": k} stands for a Python object held here)
Answer:   {"id": n, "ref": k or null} | {"id": n, "str": "..."} | {"id": n, "error": "Type: msg"}
Output:   {"out": line} for sys.stdout, {"err": line} for sys.stderr (Chaquopy logs them).
Every request runs in a thread of its own, so calls may overlap as they do under Chaquopy.
The first argument is a folder put at the front of sys.path (the app's Python source).
"""
import importlib
import itertools
import json
import os
import sys
import threading

objects = {}  # ref -> object, kept alive for the Java side
next_ref = itertools.count(1)
lock = threading.Lock()
channel = os.fdopen(os.dup(1), 'w', encoding='utf-8')


def send(message):
    line = json.dumps(message)
    with lock:
        channel.write(line + '\n')
        channel.flush()


class LineWriter:
    """Sends what is written to it line by line, as Chaquopy sends it to logcat."""

    def __init__(self, kind):
        self.kind = kind
        self.pending = ''

    def write(self, text):
        *lines, self.pending = (self.pending + text).split('\n')
        for line in lines:
            send({self.kind: line})
        return len(text)

    def flush(self):
        pass

    def isatty(self):
        return False


def keep(value):
    if value is None:
        return None
    ref = next(next_ref)
    objects[ref] = value
    return ref


def handle(request):
    answer = {'id': request['id']}
    try:
        op = request['op']
        if op == 'import':
            answer['ref'] = keep(importlib.import_module(request['name']))
        elif op == 'get':
            answer['ref'] = keep(getattr(objects[request['obj']], request['name'], None))
        elif op == 'str':
            answer['str'] = str(objects[request['obj']])
        else:
            target = objects[request['obj']]
            if request.get('name'):
                target = getattr(target, request['name'])
            args = [objects[a['ref']] if isinstance(a, dict) and 'ref' in a else a
                    for a in request['args']]
            answer['ref'] = keep(target(*args))
    except BaseException as e:
        answer = {'id': request['id'], 'error': '%s: %s' % (type(e).__name__, e)}
    send(answer)


def main():
    sys.path[0] = sys.argv[1]  # in place of this script's folder
    # Native output (subprocesses such as ffmpeg) goes nowhere, as on Android.
    devnull = os.open(os.devnull, os.O_WRONLY)
    os.dup2(devnull, 1)
    os.dup2(devnull, 2)
    sys.stdout = LineWriter('out')
    sys.stderr = LineWriter('err')
    for line in sys.stdin:
        threading.Thread(target=handle, args=(json.loads(line),), daemon=True).start()


if __name__ == '__main__':
    main()
