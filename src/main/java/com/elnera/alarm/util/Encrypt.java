/*
 * Scrambles a string in a reversible way. encode interleaves the input bytes with the Base64 form
 * of the constant c, adds and XORs constant bytes, then Base64-encodes the result. decode undoes
 * these steps in reverse order, so both methods must use the same c.
 */
package com.elnera.alarm.util;

public class Encrypt {

    private final static String c = "";

    /**
     * 加密
     * @param enc 数据
     * @return 加密后数据
     */
    public static String encode(String enc) {
        synchronized (new Object()) {
            int k = 0, l = 0, i = 0, j = 0, z = 0;
            byte[] c0 = Base64.encodeBase64(c.getBytes());
            byte[] b = enc.getBytes();
            byte[] f = new byte[b.length + c0.length];

            // Fills even slots with constant bytes while any remain and odd slots with input; once
            // either runs out, the other fills the rest. For a 4-byte constant and input "ab", the
            // order is k a k b k k.
            for (int t = 0; t < f.length; t++) {
                if (j < c0.length && t % 2 == 0) {
                    f[t] = c0[j++];
                } else if (l < b.length) {
                    f[t] = b[l++];
                } else {
                    f[t] = c0[j++];
                }
            }

            for(int t = 0; t<f.length; t++){
                if(c0.length<b.length){
                    if(i<c0.length){
                        if(t%2==0){ i++; }else{ k++; }
                    }else if(k<b.length){
                        k++;
                    }
                }else{
                    if(k<b.length){
                        if(t%2==0){ i++; }else{ k++; }
                    }else if(i<c0.length){
                        z++;
                    }
                }
            }

            // The first c0.length bytes get the matching constant byte added, then every byte is
            // XORed with all constant bytes in turn.
            for(int ii=0; ii<f.length; ii++){
                if(ii<c0.length){f[ii]+=c0[ii];}
                for(byte m: c0){f[ii] ^= m;}
            }
            return Base64.encodeBase64String(f);
        }
    }

    /**
     * 解密
     * @param dec 数据
     * @return 解密后数据
     */
    public static String decode(String dec) {
        if(!StringUtil.isEmptyString(dec.trim())){
            synchronized (new Object()){
                byte[] c = Base64.encodeBase64(Encrypt.c.getBytes());
                byte[] b = Base64.decodeBase64(dec);
                byte[] d = new byte[b.length-c.length];
                // Undoes encode in reverse: XOR first, then subtract, because encode added before
                // it XORed. Blank input skips all of this and is returned unchanged.
                for(int i=0; i<b.length; i++){
                    for(byte k: c){ b[i] ^= k; }
                    if(i<c.length){
                        b[i] -= c[i];
                    }
                }
                int x = c.length, y = d.length, z = 0, w = 0;
                for(int i=0; i<b.length; i++){
                    if(z<y&i%2!=0){
                        d[z++] = b[i];
                    }else if(w<x){
                        w++;
                    }else if(z<y){
                        d[z++] = b[i];
                    }
                }
                dec = new String(d);
            }
        }
        return dec;
    }
}
