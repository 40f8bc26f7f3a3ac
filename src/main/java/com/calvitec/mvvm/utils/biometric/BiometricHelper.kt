/*
 * Wraps androidx BiometricPrompt around an AES key held in the Android Keystore, so a string can
 * only be encrypted or decrypted after the user authenticates. startBiometric first checks that
 * the device supports biometrics. requestBiometric then fetches or creates the key by name and
 * initialises an AES/CBC/PKCS7 cipher: encrypt mode when no IV is given, decrypt mode with the
 * given IV. It shows the prompt bound to that cipher. On success the callback receives an
 * AuthenticationResult whose cipher the encrypt and decrypt extensions use, so those extensions
 * only work on a result from this flow. Failures reach the caller as a Throwable in the same
 * callback rather than being thrown.
 */
package com.calvitec.mvvm.utils.biometric

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.R
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.utils.activity.getResString
import java.security.KeyStore
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlin.text.Charsets

private const val ANDROID_KEY_STORE = "AndroidKeyStore"

/**
 * Built from the application context on first use and shared by the support checks in this file.
 */
private val biometricManager: BiometricManager by lazy { BiometricManager.from(app) }

/**
 * 是否需要添加
 */
fun isNeedAddBiometric(authenticators: Int = BIOMETRIC_WEAK): Boolean {
    //11
    return BIOMETRIC_ERROR_NONE_ENROLLED == biometricManager.canAuthenticate(authenticators)
}

/**
 * 去添加生物识别
 */
fun MvvmActivity?.gotoAddBiometric(onResult: (Int, Intent?) -> Unit) {
    // A null activity makes the call a no-op, and onResult is never invoked.
    if (this == null) return
    // Asks system settings to enrol a strong biometric or a device credential; the result code and
    // data come back through onResult.
    val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
        putExtra(
            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
            BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        )
    }
    navigateForResultHelper.navigateForResult(enrollIntent, onResult = onResult)
}

/**
 * 是否可执行生物识别
 */
fun canAuthenticateBiometric(authenticators: Int = BIOMETRIC_WEAK): Boolean {
    // Only BIOMETRIC_SUCCESS counts; none-enrolled, no-hardware and any other status give false.
    return when (biometricManager.canAuthenticate(authenticators)) {
        BIOMETRIC_SUCCESS -> {
            true
        }
        else -> false
    }
}


/**
 * 解密
 */
fun BiometricPrompt.AuthenticationResult.decrypt(input: String?): String? {
    if (input == null) return null
    // Without a crypto-bound result there is no cipher to run, so null comes back just as for null
    // input.
    val cipher = cryptoObject?.cipher ?: return null
    return try {
        // Decoding must use URL_SAFE to match encrypt; a wrong key, wrong IV or altered text
        // usually fails padding in doFinal and ends as null.
        String(
            cipher.doFinal(Base64.decode(input, Base64.URL_SAFE)),
            Charsets.UTF_8
        )
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        null
    }
}

/**
 * 加密
 */
fun BiometricPrompt.AuthenticationResult.encrypt(input: String?): String? {
    if (input == null) return null
    val cipher = cryptoObject?.cipher ?: return null
    return try {
        // CBC with PKCS7 always pads to a whole 16-byte block: 5 UTF-8 bytes give 16 bytes (24
        // Base64 characters), and 16 bytes give 32. The IV chosen by the cipher in encrypt mode is
        // readable as cryptoObject.cipher.iv and must be kept for the later decrypt call.
        Base64.encodeToString(
            cipher.doFinal(input.toByteArray(Charsets.UTF_8)),
            Base64.URL_SAFE
        )
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        null
    }
}

/**
 *  使用生物识别
 *
 *  iv:  null表示加密，非null表示解密
 *  cryptoObjectCall：加密或解密结果回调
 */
@RequiresApi(Build.VERSION_CODES.N)
fun AppCompatActivity.requestBiometric(
    iv: ByteArray?,
    keyName: String,
    dialogInfo: ((BiometricPrompt.PromptInfo.Builder.() -> Unit)?) = null,
    cryptoObjectCall: ((result: BiometricPrompt.AuthenticationResult?, error: Throwable?) -> Unit),
) {
    try {
        // Keystore or key-generation exceptions not caught inside getSecretKey fall through to the
        // outer catch.
        val key = getSecretKey(keyName)
        // second is set only when an existing entry could not be read, and that entry has already
        // been deleted.
        if (key.second != null) {//密钥创建错误
            cryptoObjectCall.invoke(null, key.second)
            return
        }
        val cipher = getCipher()
        // The cipher must be initialised before it is wrapped in a CryptoObject; a key or IV
        // problem here throws into the outer catch without showing the dialog.
        if (iv == null) {// 不提供 initialisationVector 表示要加密
            cipher.init(Cipher.ENCRYPT_MODE, key.first)
        } else {// 提供 initialisationVector 表示要解密
            cipher.init(Cipher.DECRYPT_MODE, key.first, IvParameterSpec(iv))
        }
        // Defaults are set first and dialogInfo runs after them, so it can override the title,
        // subtitle or button text before build.
        val promptInfo =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(app.getResString(R.string.app_name))
                .setNegativeButtonText(app.getResString(android.R.string.cancel))
                .setSubtitle("请求生物识别")
                .apply { dialogInfo?.invoke(this) }.build()
        // Callbacks run on the main thread through the main executor.
        val biometricPrompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(app),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Every error code, including user cancel and the negative button, reaches the
                    // caller as a CancellationException carrying the system message.
                    cryptoObjectCall.invoke(
                        null,
                        CancellationException(errString.toString())
                    )
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    cryptoObjectCall.invoke(result, null);
                }

                // A finger that is not recognised is no result: the prompt goes on and ends in
                // onAuthenticationSucceeded or onAuthenticationError
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })
        // Binding the cipher lets the keystore allow this key's use only once this authentication
        // succeeds.
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        // The raw exception is passed on for failures before the prompt shows, such as cipher init
        // or key generation.
        cryptoObjectCall.invoke(null, e)
    }
}

/**
 *
 *  authenticators：身份验证方式，参考BiometricManager类中的常量
 *      BIOMETRIC_WEAK：允许弱生物识别，比如人脸
 *      BIOMETRIC_STRONG：允许强生物识别，比如指纹 、虹膜
 *      DEVICE_CREDENTIAL：允许设备凭证，比如锁屏密码（4/6位数字密码、手势密码）
 *
 *  iv:  null表示加密，非null表示解密
 *  cryptoObjectCall：加密或解密结果回调
 *  dialogInfo：BiometricPrompt中信息构建
 *
 */
fun AppCompatActivity.startBiometric(
    iv: ByteArray?,
    keyName: String,
    authenticators: Int = BIOMETRIC_WEAK,
    dialogInfo: (BiometricPrompt.PromptInfo.Builder.() -> Unit)? = null,
    cryptoObjectCall: ((result: BiometricPrompt.AuthenticationResult?, error: Throwable?) -> Unit),
) {
    // Below API N the support check is skipped. The callback then gets an
    // UnsupportedOperationException whose message includes the canAuthenticate status code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && canAuthenticateBiometric(authenticators)) {
        this.requestBiometric(iv, keyName, dialogInfo, cryptoObjectCall)
    } else {
        cryptoObjectCall.invoke(
            null,
            UnsupportedOperationException("此设备不支持生物识别（${biometricManager.canAuthenticate(authenticators)}）")
        )
    }
}

//-----------------------private fun-----------------------------

/**
 * 生成保密密钥
 */
@RequiresApi(Build.VERSION_CODES.N)
private fun generateSecretKey(keyName: String): SecretKey {
    // The key requires user authentication for each use, so cipher operations only work through an
    // authenticated CryptoObject; enrolling a new biometric invalidates it.
    val parameterSpec = KeyGenParameterSpec.Builder(
        keyName,
        KeyProperties.PURPOSE_ENCRYPT or
                KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true)
        .build()

    //创建AES密钥
    return KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEY_STORE
    ).apply {
        init(parameterSpec)
    }.generateKey()
}

/**
 * 获取秘钥，如果失败返回异常
 */
@RequiresApi(Build.VERSION_CODES.N)
private fun getSecretKey(keyName: String): Pair<SecretKey?, Throwable?> {
    val keystore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    // The alias decides between loading the stored key and making a new one; generation errors are
    // thrown, not wrapped in the Pair.
    val key = if (keystore.containsAlias(keyName)) {
        try {
            Pair(keystore.getKey(keyName, null) as SecretKey, null)
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
            // Deleting the unreadable entry lets the next call with this name create a new key,
            // after which older ciphertext cannot be decrypted.
            try {
                keystore.deleteEntry(keyName)
            } catch (e1: Throwable) {
                if (MvvmConf.isDebug) e1.printStackTrace()
            }
            Pair(null, e)
        }
    } else {
        Pair(generateSecretKey(keyName), null)
    }
    return key
}

/**
 * 实例化密码
 */
@SuppressLint("NewApi")
@RequiresApi(Build.VERSION_CODES.M)
private fun getCipher(): Cipher {
    // The transformation must match the block mode and padding the key was generated with, or init
    // fails.
    return Cipher.getInstance(
        KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7
    )
}
