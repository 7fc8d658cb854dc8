// Replacement for Alipay's sample signing helper com.alipay.sdk.pay.demo.SignUtils (not served):
// an RSA signature (SHA1withRSA, Alipay's "RSA" sign type) made with the JDK's own crypto.
package com.alipay.sdk.pay.demo;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils
{
	/** Signs content (UTF-8) with a Base64 PKCS#8 RSA private key; the signature in Base64, or null when the key is bad. */
	public static String sign(String content, String privateKey)
	{
		try
		{
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			Log.e("SignUtils", "sign failed: " + e);
			return null;
		}
	}
}
