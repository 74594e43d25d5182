/*
 * Wraps a HashMap so it can travel as one Serializable object; the constructor keeps the given map
 * itself.
 */
package com.valtarel.sdk.util2;

import java.io.Serializable;
import java.util.HashMap;

class SerializableMap implements Serializable {
        public HashMap<String,Object> map = new HashMap<String,Object>();

        public SerializableMap(HashMap<String,Object> m){ map=m;}
}
