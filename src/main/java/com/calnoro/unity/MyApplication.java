/*
 * Stores the application context in a static field when the process starts and initialises the
 * push-notification SDK with an icon looked up by name. Every static helper reads that field, so
 * none of them may be called before onCreate has run. The encryption helpers keep AES keys in the
 * Android keystore under a caller-chosen alias. encrypt returns the ciphertext and IV as two
 * Base64 parts joined by a comma, and decrypt needs those two parts passed separately. The
 * remaining helpers return device or advertising identifiers and open this app's system settings
 * page.
 */
package com.calnoro.unity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.moengage.core.MoEngage;
import com.moengage.core.config.NotificationConfig;
import com.moengage.unity.wrapper.MoEInitializer;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MyApplication extends Application {
	public static String moEngageAPIKey="YOUR_MOENGAGE_APP_ID";
	public static String applicationPackage="com.calnoro.bl";

	/**
	 * Null until onCreate assigns it; getAppContext simply returns it.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();

		// getIdentifier returns 0 when the package named by applicationPackage has no drawable
		// called icon_0. The small and large icons are the same resource.
		int smallIconResourceId = getAppContext().getResources().getIdentifier("icon_0", "drawable", MyApplication.applicationPackage);
		int largeIconResourceId = getAppContext().getResources().getIdentifier("icon_0", "drawable", MyApplication.applicationPackage);
		NotificationConfig notificationConfig = new NotificationConfig(smallIconResourceId, largeIconResourceId);

		// The wrapper receives the stored context, so the assignment above must run before this
		// point.
		MoEngage.Builder moEngage = new MoEngage.Builder(this, MyApplication.moEngageAPIKey).configureNotificationMetaData(notificationConfig);
		MoEInitializer.initialize(MyApplication.getAppContext(), moEngage);
	}

	public static Context getAppContext() {
		return MyApplication.context;
	}
	private interface SecurityConstants {
		final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
		final String BLOCKING_MODE = "NONE";
		final String PADDING_TYPE = "PKCS1Padding";
	}
	/**
	 * Passing true to getKey deletes any key under this alias and creates a new one, so each call
	 * replaces the key that earlier ciphertexts for the alias were made with. Any exception yields
	 * null.
	 */
	public static String encrypt(String text, String alias){
		try{
			SecretKey key = (SecretKey) getKey(alias, true);
			Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// No IV was supplied to init, so the cipher picks a random 16-byte one; decrypt cannot
			// work without it.
			byte[] iv = cipher.getIV();
			// getBytes and decrypt's new String both use the platform default charset, so the
			// round trip agrees on the same device.
			byte[] encrypted = cipher.doFinal(text.getBytes());
			return Base64.encodeToString(encrypted, Base64.DEFAULT)+","+ Base64.encodeToString(iv, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expects the two comma-separated parts produced by encrypt, already split by the caller. If
	 * the alias has no key, getKey generates a new one, the padding check then normally fails, and
	 * the method returns null.
	 */
	public static String decrypt(String text, String alias, String iv){
		try {
			SecretKey key = (SecretKey) getKey(alias, false);
			Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
			// using the given Base64-encoded iv
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
			byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
			return new String(decrypted);
		} catch(Exception e){
			return null;
		}
	}
	/**
	 * With true, the method always makes a fresh key. With false, it reuses a stored secret-key
	 * entry and only generates a key when the alias is missing or holds some other entry type.
	 * Checked failures are rethrown unchecked.
	 */
	public static Key getKey(String keyAlias, boolean isNeedToCreate) {
		Key secretKey = null;
		try {
			if (isNeedToCreate) {
				// Removing existing key for storing new key.
				removeExistingKey(keyAlias);

				secretKey = setKey(keyAlias);
			} else {
				KeyStore keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
				// The Android keystore must be loaded before use; it takes no stream, hence null.
				keyStore.load(null);
				if (keyStore.containsAlias(keyAlias)) {
					KeyStore.Entry secret = keyStore.getEntry(keyAlias, null);
					if (secret instanceof KeyStore.SecretKeyEntry) {
						secretKey = ((KeyStore.SecretKeyEntry) secret).getSecretKey();
					} else {
						secretKey = setKey(keyAlias);
					}
				} else {
					secretKey = setKey(keyAlias);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return secretKey;
	}
	private static void removeExistingKey(String keyAlias) {
		// Removing existing keys for the key alias
		try {
			KeyStore keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
			keyStore.load(null);
			if (keyStore.containsAlias(keyAlias)) {
				keyStore.deleteEntry(keyAlias);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generates a 128-bit AES key in software and imports its bytes under the alias. The import
	 * limits the stored key to encrypting and decrypting with CBC and PKCS7. The method returns
	 * the generated key object rather than reading the entry back.
	 */
	private static SecretKey setKey(String keyAlias) {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
			keyGenerator.init(128);
			SecretKey secretKey = keyGenerator.generateKey();
			byte[] keyBytes = secretKey.getEncoded();
			SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, KeyProperties.KEY_ALGORITHM_AES);

			KeyStore keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
			keyStore.load(null);
			// setEntry overwrites any existing entry with the same alias.
			keyStore.setEntry(keyAlias,
					new KeyStore.SecretKeyEntry(key),
					new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
							.build());
			return secretKey;
		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
			throw new RuntimeException(e);
		}
	}
	public static String getIfv() {
		Log.d("MyApplication", "getIfv returning ifv");
		return Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	/**
	 * Returns the advertising ID only when Play services reports SUCCESS, the lookup succeeds, ad
	 * tracking is not limited and the ID is non-empty. In every other case it returns a new random
	 * UUID, which differs on each call.
	 */
	public static String getIdfa() {
		String	adID = "";
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.getAppContext()) == ConnectionResult.SUCCESS) {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.getAppContext());
				if (!adInfo.isLimitAdTrackingEnabled()) {
					Log.d("MyApplication", "getIdfaAsync gotAdId " + adInfo.getId());
					adID = adInfo.getId();
				}
			} catch (Exception e)
			{
				Log.d("MyApplication", "getIdfaAsync failed for "+e.getMessage());
			}

			if (adID != null && !adID.isEmpty()) {
				Log.d("MyApplication", "getIfv returning adID " + adID);
				return adID;
			}
		}

		Log.d("MyApplication", "getIdfaAsync returning randomId");
		return UUID.randomUUID().toString();
	}
	public static void openAppSettings() {
		final String appPackageName = getAppContext().getPackageName(); // Get your app's package name

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", appPackageName, null);
		intent.setData(uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getAppContext().startActivity(intent);
	}




}
