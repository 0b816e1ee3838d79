/*
 * Checks DESUtil.encode. With a key longer than eight bytes, the result decrypts under
 * DESUtil.ALGORITHM_DES using a DES key and IV built from the key's first eight bytes; a
 * three-byte key yields null.
 */
package cn.dranora.commonlibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class DESUtilTest {
    @Test
    public void keyLongerThanEightBytesEncryptsAndTooShortGivesNoPlaintext() throws Exception {
        String encoded = DESUtil.encode("key12345-long", "身份证 420102");
        // DESKeySpec reads only the first eight bytes, which match the first eight bytes of the
        // longer key given to encode.
        DESKeySpec spec = new DESKeySpec("key12345".getBytes());
        Cipher cipher = Cipher.getInstance(DESUtil.ALGORITHM_DES);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec),
                new IvParameterSpec(spec.getKey()));
        assertEquals("身份证 420102", new String(cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT))));
        assertNull(DESUtil.encode("key", "身份证 420102"));
    }
}
