// Stand-in for com.chaquo.python.PyObject (Chaquopy, not served by any registry): names an object
// held by the python3 process of the Python stand-in. Python's None comes back as null.
package com.chaquo.python;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PyObject {
    private final int ref;

    private PyObject(int ref) {
        this.ref = ref;
    }

    static PyObject of(JSONObject answer) {
        return answer.isNull("ref") ? null : new PyObject(answer.optInt("ref"));
    }

    /** The attribute named key, or null when there is none. */
    public PyObject get(Object key) {
        Map<String, Object> request = request("get");
        request.put("name", String.valueOf(key));
        return of(Python.send(request));
    }

    public PyObject call(Object... args) {
        return callAttr(null, args);
    }

    public PyObject callAttr(String name, Object... args) {
        List<Object> values = new ArrayList<>();
        for (Object arg : args)
            values.add(arg instanceof PyObject ? Collections.singletonMap("ref", ((PyObject) arg).ref) : arg);
        Map<String, Object> request = request("call");
        request.put("name", name);
        request.put("args", values);
        return of(Python.send(request));
    }

    @Override
    public String toString() {
        return Python.send(request("str")).optString("str");
    }

    private Map<String, Object> request(String op) {
        Map<String, Object> request = new HashMap<>();
        request.put("op", op);
        request.put("obj", ref);
        return request;
    }
}
