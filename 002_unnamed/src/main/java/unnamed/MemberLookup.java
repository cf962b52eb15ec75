/*
 * Translates type, method and field names into the names stored in a table keyed by hashes, and
 * returns the input whenever no entry matches. The public map methods build a lookup key from an
 * owner's internal name, a separator, the member name and the parameter type names.
 * lookupMappedName hashes that key with the shared MessageDigest, finds the stored encoded name
 * under the BigInteger of the digest, and unmasks it through decodeName using a digest of the key
 * plus salt. Method and field lookups that miss on the owner are retried under each supertype;
 * those supertypes are gathered by a depth-first walk and cached per class name. All state is
 * static: a result cache that uses "" for misses, a supertype cache, and entry maps filled by
 * loadEntries from strings that decodeString produces.
 */
package unnamed;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime name lookup: maps original type and member names to the names they
 * carry in this build, using a table keyed by the hash of the original name.
 */
public class MemberLookup {
    private static int counter;
    /**
     * Appended to a lookup key before it is hashed a second time in decodeName, so the mask that
     * unmasks a stored name is a different digest from the hash that finds it.
     */
    private static String salt;
    /**
     * Charset used to turn keys into bytes for both the lookup hash and the mask hash, so the two
     * digests always see the same encoding of a key.
     */
    private static String charsetName;
    /**
     * Shared hash engine for every lookup and unmasking; each use resets it first. While it is
     * null, every public map method returns its input unchanged.
     */
    private static MessageDigest digest;
    // hash of the original name -> encoded mapped name
    private static ConcurrentHashMap hashToName;
    // class -> name used for it in method signatures
    private static ConcurrentHashMap classNames;
    private static final boolean verbose = false;
    /**
     * Joins the owner, the member name and the parameter types into one lookup key, and also ends
     * type keys: a field f on a/B is looked up as a/B, separator, f.
     */
    private static String separator;
    // lookup key -> resolved name ("" marks a known miss)
    private static ConcurrentHashMap lookupCache;
    // class name -> internal names of all its supertypes
    private static ConcurrentHashMap superTypeCache;
    /**
     * Slot i of decodedStrings holds the decoded, interned form of slot i here once decodeString
     * has been asked for it; an unfilled slot stays null.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    /**
     * Loads two entry strings taken from the pool into the given map; an entry whose hash key
     * equals an existing one overwrites it.
     */
    private static void populateEntrySet(ConcurrentHashMap map) {
        loadEntries(map, decodeString(-1031, -26875));
        loadEntries(map, decodeString(-1032, -22150));
    }

    // No entries in this group
    private static void registerGroupB(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupC(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupD(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupE(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupF(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupG(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupH(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupI(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupJ(ConcurrentHashMap map) {}

    // No entries in this group
    private static void registerGroupK(ConcurrentHashMap map) {}

    /**
     * Decode an entry list and add to the given map.
     * String format: [nameLen][name][hashLen][hash]... repeated, each length
     * being a single char. The hash is read as a base-36 BigInteger and used
     * as the map key; the name is the value.
     */
    private static void loadEntries(ConcurrentHashMap map, String data) {
        int len = data.length();
        int i = 0;

        do {
            int kLen = (int) data.charAt(i);
            i++;

            String key = data.substring(i, i + kLen);
            i += key.length();

            int vLen = (int) data.charAt(i);
            i++;

            String value = data.substring(i, i + vLen);
            i += value.length();

            // Parsed as a signed base-36 number so it can equal the signed BigInteger that
            // lookupMappedName builds from digest bytes; a char outside base 36 throws
            // NumberFormatException.
            BigInteger k = new BigInteger(value, 36);
            map.put(k, key);
        } while (i < len);
    }

    /**
     * Map a type name (plain, internal or descriptor form, possibly an array)
     * to its name in this build. Returns the input unchanged if no mapping exists.
     */
    public static String mapTypeName(String key) {
        // With no digest no key can be hashed, so the name passes through untouched.
        if (digest == null) {
            return key;
        }

        try {
            int dims = key.lastIndexOf("[") + 1;
            String clean = key.substring(dims);
            if (dims > 0 && clean.length() == 1) {
                return key;
            }

            // Strip the "L...;" descriptor wrapper and restore it afterwards
            boolean bareObject = false;
            // Chars 76 and 59 are L and ;, so the descriptor Lcom.foo.Bar; is cut to com.foo.Bar
            // here. An empty key throws at charAt(0), and the catch below returns it unchanged.
            if (clean.charAt(0) == 76 && clean.charAt(clean.length() - 1) == 59) {
                bareObject = true;
                clean = clean.substring(1, clean.length() - 1);
            }
            // Char 46 is the dot. Dotted names are turned into slash form before the lookup, and
            // the flag turns slashes back into dots in the result, so the caller gets back the
            // form it passed in.
            boolean dotNative = clean.indexOf(46) > -1;
            if (dotNative) {
                clean = clean.replace('.', '/');
            }

            // A type key is the slash-form name followed by one separator, such as com/foo/Bar
            // plus separator; a null result means there is no entry.
            String name = lookupMappedName(clean + separator);
            if (name == null) {
                return key;
            }
            if (dotNative) {
                name = name.replace('/', '.');
            }

            // Rebuilds the input's shape around the mapped name: the same number of [, and the
            // L...; wrapper only when one was stripped. [[Lcom.foo.Bar; mapped to x/Y becomes
            // [[Lx.Y;.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dims; i++) {
                sb.append('[');
            }
            if (bareObject) {
                sb.append('L');
            }
            sb.append(name);
            if (bareObject) {
                sb.append(';');
            }
            return sb.toString();
        } catch (Throwable t) {
            // Any failure, including malformed input, falls back to the unchanged key.
            return key;
        }
    }

    /**
     * Map a method name declared in (or inherited by) the given owner class,
     * identified by its parameter types. Returns the input unchanged if no mapping exists.
     */
    public static String mapMethodName(String name, Class owner, Class[] parameterTypes) {
        // A null owner gives no key to look up, so the name is returned as it is.
        if (digest != null && owner != null) {
            try {
                // Binary name in slash form; a nested class keeps its $ part, so a.B$C becomes
                // a/B$C.
                String ownerName = owner.getName().replace('.', '/');
                // The member part is separator, name, separator, and then each parameter type name
                // followed by a separator. With s as the separator, run(int, java.lang.String)
                // gives s run s int s java/lang/String s. The same member string is reused for
                // every supertype attempt.
                StringBuilder sb = new StringBuilder();
                sb.append(separator);
                sb.append(name);
                sb.append(separator);
                // Null and empty parameter arrays give the same member string, s name s, so the
                // two are indistinguishable in the table.
                if (parameterTypes != null && parameterTypes.length > 0) {
                    for (int i = 0; i < parameterTypes.length; i++) {
                        sb.append(parameterTypeName(parameterTypes[i]));
                        sb.append(separator);
                    }
                }
                String member = sb.toString();
                // The owner's own entry is tried first. Supertypes are searched only on a miss, so
                // an entry on the owner takes precedence over one on any supertype.
                String mapped = lookupMappedName(new StringBuilder().append(ownerName).append(member).toString());
                if (mapped != null) {
                    return mapped;
                }
                // Supertypes are tried in the order superTypeNames gives, and the first hit wins.
                String inherited = lookupInSuperTypes(owner, member);
                if (inherited == null) {
                    return name;
                }
                return inherited;
            } catch (Throwable t) {
                // Any error while building or looking up the key returns the original name.
                return name;
            }
        }
        return name;
    }

    /**
     * Map a field name declared in (or inherited by) the given owner class.
     * Returns the input unchanged if no mapping exists.
     */
    public static String mapFieldName(Class owner, String name) {
        if (digest != null && owner != null) {
            try {
                String ownerName = owner.getName().replace('.', '/');
                // A field key has no type part: owner name, separator, field name, for example a/B
                // s count. The lookup order otherwise matches mapMethodName, with the owner first
                // and then its supertypes.
                StringBuilder sb = new StringBuilder();
                sb.append(separator);
                sb.append(name);
                String member = sb.toString();
                String mapped = lookupMappedName(new StringBuilder().append(ownerName).append(member).toString());
                if (mapped != null) {
                    return mapped;
                }
                String inherited = lookupInSuperTypes(owner, member);
                if (inherited == null) {
                    return name;
                }
                return inherited;
            } catch (Throwable t) {
                return name;
            }
        }
        return name;
    }

    /**
     * Hash the key and look it up in the table; results (including misses,
     * stored as "") are cached. Returns null if the key has no mapping.
     */
    private static String lookupMappedName(String key) {
        // A cache hit returns the already decoded name without hashing. A stored "" marks a key
        // that is known to have no entry.
        String name = (String) lookupCache.get(key);
        // Hashing happens only for a key that is absent from the cache.
        if (name == null && name != "") {
            // Reset clears anything left from a previous use before this key is hashed.
            digest.reset();
            try {
                // If charsetName is unsupported, the exception is swallowed and the digest below
                // is taken over empty input.
                digest.update(key.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {}
            byte[] hashBytes = digest.digest();
            // The digest bytes are read as a signed two's-complement number, the same BigInteger
            // form as the keys that loadEntries parses.
            BigInteger hash = new BigInteger(hashBytes);
            name = (String) hashToName.get(hash);
            if (name != null) {
                // The decoded name is what gets cached, so each key is hashed and unmasked once.
                name = decodeName(key, name);
                lookupCache.put(key, name);
            } else {
                // A miss is stored as the literal "", so a key with no entry is hashed only once.
                lookupCache.put(key, "");
            }
        }
        // The comparison is by reference against the same literal that was stored above, and that
        // sentinel becomes null for callers.
        if (name == "") {
            return null;
        }
        return name;
    }

    /** XOR the stored name with the digest of key + salt. */
    private static String decodeName(String key, String encoded) {
        // The mask is the digest of key plus salt. Each encoded char is XORed with the mask byte
        // at its position, wrapping to the start past the mask's end; with a 20-byte mask, char 25
        // uses mask[5]. Both branches of the index test pick mask[i % mask.length].
        digest.reset();
        byte[] keyBytes = null;
        try {
            keyBytes = new StringBuilder().append(key).append(salt).toString().getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {}
        digest.update(keyBytes);
        byte[] mask = digest.digest();
        char[] chars = encoded.toCharArray();
        StringBuilder sb = new StringBuilder(chars.length);
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            byte m;
            if (i < mask.length - 1) {
                m = mask[i];
            } else {
                m = mask[i % mask.length];
            }
            // A negative mask byte widens to a char with its upper eight bits set, so such a char
            // is flipped in its high byte as well as its low byte.
            sb.append((char) (ch ^ (char) m));
        }
        return sb.toString();
    }

    /**
     * Prefixes the member string with each supertype's internal name in turn, and returns the
     * first mapped name, or null when none of them has an entry.
     */
    private static String lookupInSuperTypes(Class owner, String member) {
        ArrayList superTypes = superTypeNames(owner);
        int size = superTypes.size();
        for (int i = 0; i < size; i++) {
            String superName = (String) superTypes.get(i);
            String mapped = lookupMappedName(new StringBuilder().append(superName).append(member).toString());
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }

    /**
     * A type listed in classNames uses the name stored there. Otherwise it uses the binary name in
     * slash form: java.lang.String becomes java/lang/String, int stays int, and String[] becomes
     * [Ljava/lang/String;.
     */
    private static String parameterTypeName(Class type) {
        if (classNames.containsKey(type)) {
            return (String) classNames.get(type);
        }
        return type.getName().replace('.', '/');
    }

    /**
     * Keyed by class name, so the walk runs once per name. Later callers receive the same cached
     * list instance.
     */
    private static ArrayList superTypeNames(Class type) {
        String name = type.getName();
        ArrayList cached = (ArrayList) superTypeCache.get(name);
        if (cached != null) {
            return cached;
        }
        ArrayList names = new ArrayList();
        // The visited map records each type already listed, so a type reached by two paths, such
        // as an interface shared by a class and its superclass, appears once.
        collectSuperTypes(type, names, new ConcurrentHashMap());
        superTypeCache.put(name, names);
        return names;
    }

    // Walks superclasses and interfaces depth-first, each type visited once
    private static void collectSuperTypes(Class type, ArrayList names, ConcurrentHashMap visited) {
        Class superclass = type.getSuperclass();
        if (superclass != null && !visited.containsKey(superclass)) {
            names.add(internalName(superclass));
            visited.put(superclass, superclass);
            collectSuperTypes(superclass, names, visited);
        }
        // Interfaces and primitives have no superclass, so for them only this loop adds names; for
        // a primitive both steps add nothing.
        Class[] interfaces = type.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class iface = interfaces[i];
            if (!visited.containsKey(iface)) {
                names.add(internalName(iface));
                visited.put(iface, iface);
                collectSuperTypes(iface, names, visited);
            }
        }
    }

    private static String internalName(Class type) {
        return type.getName().replace('.', '/');
    }

    // ------------------------------------------------------------------
    // Encoded string pool
    // ------------------------------------------------------------------

    private static String decodeString(int index, int key) {
        // The caller's index is XORed with a fixed constant and cut to 16 bits to pick the pool
        // slot, so callers pass a transformed index rather than the slot number.
        int i = (index ^ 0xfffffbf9) & 0xffff;

        // A slot that has already been decoded is returned straight from decodedStrings.
        if (decodedStrings[i] == null) {
            char[] chars = encodedStrings[i].toCharArray();
            int xorKey;
            // The low byte of the first encoded char picks one of 256 start values from this
            // table. That first char is then decoded in the loop below like all the rest.
            switch (chars[0] & 0xff) {
                case 0:
                    xorKey = 93;
                    break;
                case 1:
                    xorKey = 172;
                    break;
                case 2:
                    xorKey = 135;
                    break;
                case 3:
                    xorKey = 101;
                    break;
                case 4:
                    xorKey = 249;
                    break;
                case 5:
                    xorKey = 209;
                    break;
                case 6:
                    xorKey = 57;
                    break;
                case 7:
                    xorKey = 7;
                    break;
                case 8:
                    xorKey = 70;
                    break;
                case 9:
                    xorKey = 159;
                    break;
                case 10:
                    xorKey = 120;
                    break;
                case 11:
                    xorKey = 131;
                    break;
                case 12:
                    xorKey = 204;
                    break;
                case 13:
                    xorKey = 229;
                    break;
                case 14:
                    xorKey = 82;
                    break;
                case 15:
                    xorKey = 237;
                    break;
                case 16:
                    xorKey = 36;
                    break;
                case 17:
                    xorKey = 49;
                    break;
                case 18:
                    xorKey = 194;
                    break;
                case 19:
                    xorKey = 184;
                    break;
                case 20:
                    xorKey = 63;
                    break;
                case 21:
                    xorKey = 180;
                    break;
                case 22:
                    xorKey = 165;
                    break;
                case 23:
                    xorKey = 13;
                    break;
                case 24:
                    xorKey = 128;
                    break;
                case 25:
                    xorKey = 114;
                    break;
                case 26:
                    xorKey = 253;
                    break;
                case 27:
                    xorKey = 181;
                    break;
                case 28:
                    xorKey = 97;
                    break;
                case 29:
                    xorKey = 230;
                    break;
                case 30:
                    xorKey = 38;
                    break;
                case 31:
                    xorKey = 191;
                    break;
                case 32:
                    xorKey = 254;
                    break;
                case 33:
                    xorKey = 140;
                    break;
                case 34:
                    xorKey = 17;
                    break;
                case 35:
                    xorKey = 182;
                    break;
                case 36:
                    xorKey = 50;
                    break;
                case 37:
                    xorKey = 121;
                    break;
                case 38:
                    xorKey = 198;
                    break;
                case 39:
                    xorKey = 152;
                    break;
                case 40:
                    xorKey = 144;
                    break;
                case 41:
                    xorKey = 35;
                    break;
                case 42:
                    xorKey = 146;
                    break;
                case 43:
                    xorKey = 143;
                    break;
                case 44:
                    xorKey = 85;
                    break;
                case 45:
                    xorKey = 116;
                    break;
                case 46:
                    xorKey = 217;
                    break;
                case 47:
                    xorKey = 9;
                    break;
                case 48:
                    xorKey = 73;
                    break;
                case 49:
                    xorKey = 71;
                    break;
                case 50:
                    xorKey = 132;
                    break;
                case 51:
                    xorKey = 129;
                    break;
                case 52:
                    xorKey = 175;
                    break;
                case 53:
                    xorKey = 74;
                    break;
                case 54:
                    xorKey = 10;
                    break;
                case 55:
                    xorKey = 207;
                    break;
                case 56:
                    xorKey = 51;
                    break;
                case 57:
                    xorKey = 77;
                    break;
                case 58:
                    xorKey = 208;
                    break;
                case 59:
                    xorKey = 168;
                    break;
                case 60:
                    xorKey = 147;
                    break;
                case 61:
                    xorKey = 186;
                    break;
                case 62:
                    xorKey = 107;
                    break;
                case 63:
                    xorKey = 234;
                    break;
                case 64:
                    xorKey = 27;
                    break;
                case 65:
                    xorKey = 197;
                    break;
                case 66:
                    xorKey = 16;
                    break;
                case 67:
                    xorKey = 125;
                    break;
                case 68:
                    xorKey = 32;
                    break;
                case 69:
                    xorKey = 130;
                    break;
                case 70:
                    xorKey = 155;
                    break;
                case 71:
                    xorKey = 122;
                    break;
                case 72:
                    xorKey = 170;
                    break;
                case 73:
                    xorKey = 241;
                    break;
                case 74:
                    xorKey = 156;
                    break;
                case 75:
                    xorKey = 126;
                    break;
                case 76:
                    xorKey = 56;
                    break;
                case 77:
                    xorKey = 219;
                    break;
                case 78:
                    xorKey = 171;
                    break;
                case 79:
                    xorKey = 96;
                    break;
                case 80:
                    xorKey = 247;
                    break;
                case 81:
                    xorKey = 100;
                    break;
                case 82:
                    xorKey = 164;
                    break;
                case 83:
                    xorKey = 48;
                    break;
                case 84:
                    xorKey = 228;
                    break;
                case 85:
                    xorKey = 199;
                    break;
                case 86:
                    xorKey = 98;
                    break;
                case 87:
                    xorKey = 14;
                    break;
                case 88:
                    xorKey = 65;
                    break;
                case 89:
                    xorKey = 240;
                    break;
                case 90:
                    xorKey = 250;
                    break;
                case 91:
                    xorKey = 89;
                    break;
                case 92:
                    xorKey = 134;
                    break;
                case 93:
                    xorKey = 161;
                    break;
                case 94:
                    xorKey = 189;
                    break;
                case 95:
                    xorKey = 79;
                    break;
                case 96:
                    xorKey = 23;
                    break;
                case 97:
                    xorKey = 212;
                    break;
                case 98:
                    xorKey = 109;
                    break;
                case 99:
                    xorKey = 8;
                    break;
                case 100:
                    xorKey = 243;
                    break;
                case 101:
                    xorKey = 19;
                    break;
                case 102:
                    xorKey = 169;
                    break;
                case 103:
                    xorKey = 75;
                    break;
                case 104:
                    xorKey = 231;
                    break;
                case 105:
                    xorKey = 86;
                    break;
                case 106:
                    xorKey = 232;
                    break;
                case 107:
                    xorKey = 200;
                    break;
                case 108:
                    xorKey = 102;
                    break;
                case 109:
                    xorKey = 223;
                    break;
                case 110:
                    xorKey = 127;
                    break;
                case 111:
                    xorKey = 124;
                    break;
                case 112:
                    xorKey = 239;
                    break;
                case 113:
                    xorKey = 112;
                    break;
                case 114:
                    xorKey = 53;
                    break;
                case 115:
                    xorKey = 55;
                    break;
                case 116:
                    xorKey = 115;
                    break;
                case 117:
                    xorKey = 118;
                    break;
                case 118:
                    xorKey = 61;
                    break;
                case 119:
                    xorKey = 192;
                    break;
                case 120:
                    xorKey = 37;
                    break;
                case 121:
                    xorKey = 87;
                    break;
                case 122:
                    xorKey = 141;
                    break;
                case 123:
                    xorKey = 11;
                    break;
                case 124:
                    xorKey = 173;
                    break;
                case 125:
                    xorKey = 52;
                    break;
                case 126:
                    xorKey = 64;
                    break;
                case 127:
                    xorKey = 236;
                    break;
                case 128:
                    xorKey = 227;
                    break;
                case 129:
                    xorKey = 138;
                    break;
                case 130:
                    xorKey = 31;
                    break;
                case 131:
                    xorKey = 244;
                    break;
                case 132:
                    xorKey = 226;
                    break;
                case 133:
                    xorKey = 255;
                    break;
                case 134:
                    xorKey = 29;
                    break;
                case 135:
                    xorKey = 218;
                    break;
                case 136:
                    xorKey = 188;
                    break;
                case 137:
                    xorKey = 190;
                    break;
                case 138:
                    xorKey = 24;
                    break;
                case 139:
                    xorKey = 4;
                    break;
                case 140:
                    xorKey = 252;
                    break;
                case 141:
                    xorKey = 76;
                    break;
                case 142:
                    xorKey = 196;
                    break;
                case 143:
                    xorKey = 248;
                    break;
                case 144:
                    xorKey = 215;
                    break;
                case 145:
                    xorKey = 145;
                    break;
                case 146:
                    xorKey = 104;
                    break;
                case 147:
                    xorKey = 54;
                    break;
                case 148:
                    xorKey = 110;
                    break;
                case 149:
                    xorKey = 3;
                    break;
                case 150:
                    xorKey = 6;
                    break;
                case 151:
                    xorKey = 193;
                    break;
                case 152:
                    xorKey = 203;
                    break;
                case 153:
                    xorKey = 105;
                    break;
                case 154:
                    xorKey = 176;
                    break;
                case 155:
                    xorKey = 167;
                    break;
                case 156:
                    xorKey = 92;
                    break;
                case 157:
                    xorKey = 2;
                    break;
                case 158:
                    xorKey = 12;
                    break;
                case 159:
                    xorKey = 106;
                    break;
                case 160:
                    xorKey = 67;
                    break;
                case 161:
                    xorKey = 80;
                    break;
                case 162:
                    xorKey = 119;
                    break;
                case 163:
                    xorKey = 25;
                    break;
                case 164:
                    xorKey = 245;
                    break;
                case 165:
                    xorKey = 99;
                    break;
                case 166:
                    xorKey = 95;
                    break;
                case 167:
                    xorKey = 166;
                    break;
                case 168:
                    xorKey = 78;
                    break;
                case 169:
                    xorKey = 84;
                    break;
                case 170:
                    xorKey = 210;
                    break;
                case 171:
                    xorKey = 81;
                    break;
                case 172:
                    xorKey = 22;
                    break;
                case 173:
                    xorKey = 149;
                    break;
                case 174:
                    xorKey = 108;
                    break;
                case 175:
                    xorKey = 43;
                    break;
                case 176:
                    xorKey = 62;
                    break;
                case 177:
                    xorKey = 158;
                    break;
                case 178:
                    xorKey = 238;
                    break;
                case 179:
                    xorKey = 139;
                    break;
                case 180:
                    xorKey = 201;
                    break;
                case 181:
                    xorKey = 5;
                    break;
                case 182:
                    xorKey = 68;
                    break;
                case 183:
                    xorKey = 117;
                    break;
                case 184:
                    xorKey = 151;
                    break;
                case 185:
                    xorKey = 72;
                    break;
                case 186:
                    xorKey = 26;
                    break;
                case 187:
                    xorKey = 154;
                    break;
                case 188:
                    xorKey = 242;
                    break;
                case 189:
                    xorKey = 44;
                    break;
                case 190:
                    xorKey = 137;
                    break;
                case 191:
                    xorKey = 136;
                    break;
                case 192:
                    xorKey = 142;
                    break;
                case 193:
                    xorKey = 148;
                    break;
                case 194:
                    xorKey = 45;
                    break;
                case 195:
                    xorKey = 185;
                    break;
                case 196:
                    xorKey = 246;
                    break;
                case 197:
                    xorKey = 42;
                    break;
                case 198:
                    xorKey = 90;
                    break;
                case 199:
                    xorKey = 46;
                    break;
                case 200:
                    xorKey = 33;
                    break;
                case 201:
                    xorKey = 220;
                    break;
                case 202:
                    xorKey = 28;
                    break;
                case 203:
                    xorKey = 214;
                    break;
                case 204:
                    xorKey = 18;
                    break;
                case 205:
                    xorKey = 91;
                    break;
                case 206:
                    xorKey = 47;
                    break;
                case 207:
                    xorKey = 251;
                    break;
                case 208:
                    xorKey = 94;
                    break;
                case 209:
                    xorKey = 34;
                    break;
                case 210:
                    xorKey = 66;
                    break;
                case 211:
                    xorKey = 39;
                    break;
                case 212:
                    xorKey = 205;
                    break;
                case 213:
                    xorKey = 195;
                    break;
                case 214:
                    xorKey = 233;
                    break;
                case 215:
                    xorKey = 216;
                    break;
                case 216:
                    xorKey = 58;
                    break;
                case 217:
                    xorKey = 162;
                    break;
                case 218:
                    xorKey = 163;
                    break;
                case 219:
                    xorKey = 160;
                    break;
                case 220:
                    xorKey = 40;
                    break;
                case 221:
                    xorKey = 225;
                    break;
                case 222:
                    xorKey = 157;
                    break;
                case 223:
                    xorKey = 133;
                    break;
                case 224:
                    xorKey = 179;
                    break;
                case 225:
                    xorKey = 206;
                    break;
                case 226:
                    xorKey = 123;
                    break;
                case 227:
                    xorKey = 15;
                    break;
                case 228:
                    xorKey = 21;
                    break;
                case 229:
                    xorKey = 113;
                    break;
                case 230:
                    xorKey = 0;
                    break;
                case 231:
                    xorKey = 60;
                    break;
                case 232:
                    xorKey = 41;
                    break;
                case 233:
                    xorKey = 174;
                    break;
                case 234:
                    xorKey = 59;
                    break;
                case 235:
                    xorKey = 177;
                    break;
                case 236:
                    xorKey = 111;
                    break;
                case 237:
                    xorKey = 187;
                    break;
                case 238:
                    xorKey = 153;
                    break;
                case 239:
                    xorKey = 20;
                    break;
                case 240:
                    xorKey = 213;
                    break;
                case 241:
                    xorKey = 183;
                    break;
                case 242:
                    xorKey = 235;
                    break;
                case 243:
                    xorKey = 202;
                    break;
                case 244:
                    xorKey = 88;
                    break;
                case 245:
                    xorKey = 30;
                    break;
                case 246:
                    xorKey = 69;
                    break;
                case 247:
                    xorKey = 83;
                    break;
                case 248:
                    xorKey = 103;
                    break;
                case 249:
                    xorKey = 178;
                    break;
                case 250:
                    xorKey = 150;
                    break;
                case 251:
                    xorKey = 224;
                    break;
                case 252:
                    xorKey = 222;
                    break;
                case 253:
                    xorKey = 221;
                    break;
                case 254:
                    xorKey = 1;
                    break;
                // Only a low byte of 255 reaches this branch, since 0 through 254 each have a
                // case.
                default:
                    xorKey = 211;
            }

            // Two start keys come from the low and high bytes of key, each reduced by xorKey and
            // wrapped into 0..255. A low byte of 10 with xorKey 20 gives -10 + 256 = 246.
            int low = (key & 0xff) - xorKey;
            if (low < 0) {
                low += 256;
            }
            int high = ((key & 0xffff) >>> 8) - xorKey;
            if (high < 0) {
                high += 256;
            }

            // Chars at even positions use low and chars at odd positions use high, and each
            // running key evolves separately.
            for (int i2 = 0; i2 < chars.length; i2++) {
                if (i2 % 2 == 0) {
                    chars[i2] = (char) (chars[i2] ^ low);
                    // After each char its key is rotated right by three bits within eight bits and
                    // XORed with the decoded char, then masked to a byte, so each char depends on
                    // all earlier chars of the same parity. Low 1 rotates to 32; if the decoded
                    // char is 65, the next low is 32 ^ 65 = 97.
                    low = ((low >>> 3 | low << 5) ^ chars[i2]) & 0xff;
                } else {
                    chars[i2] = (char) (chars[i2] ^ high);
                    high = ((high >>> 3 | high << 5) ^ chars[i2]) & 0xff;
                }
            }
            // Interned, so the result is the same object as any equal string literal and can be
            // compared by reference.
            decodedStrings[i] = new String(chars).intern();
        }
        return decodedStrings[i];
    }

}
