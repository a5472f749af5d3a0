package cfca.EBidding;

public class CryptoKit {
    /**
     * This holds the native session handle. It stays 0 until createSession runs. Every wrapper
     * passes it through unchanged, and all certificate selection, PIN and signing state behind it
     * lives on the native side.
     */
    private long cryptoContext;

    /**
     * JNI links each native method to a C symbol built from the package, class and method name.
     * Renaming the package, the class or any JNI method breaks that link, and the failure only
     * shows as UnsatisfiedLinkError on the first call.
     */
    private native long JNIcreateSession() throws Exception;
    private native void JNIreleaseSession(long cryptoContext) throws Exception;
    private native boolean JNIselectSignCert(long cryptoContext, String strSubjectDNFilter, String strIssuerDNFilter, String strSerialNumFilter, String strSM2CSPNameList) throws Exception;
    private native String JNIgetSignCertInfo(long cryptoContext, String strInfoType) throws Exception;
    private native boolean JNIvalidatePin(long cryptoContext, String strKeyPin) throws Exception;
    private native String JNIsignByteMsgPKCS1(long cryptoContext, byte[] bySourceData, long nDataLen, String strHashAlg);
    private native boolean JNIverifyByteMsgPKCS1(long cryptoContext, String strSignature, String strSignatureType, byte[] bySourceData, long nDataLen, String strHashAlg, String strBase64Cert);
    private native String JNIsignMsgPKCS7(long cryptoContext, String strSourceData, String strHashAlg, boolean bWithSourceData) throws Exception;
    private native boolean JNIverifyMsgSignaturePKCS7Detached(long cryptoContext, String strSignature, String strSourceMsg) throws Exception;
    private native String JNIsignFilePKCS1(long cryptoContext, String strSourceFilePath, String strHashAlg) throws Exception;
    private native boolean JNIverifyFileSignaturePKCS1(long cryptoContext, String strSignature, String strSignatureType, String strSourceFilePath, String strHashAlg, String strBase64CertContent) throws Exception;
    private native String JNIsignFilePKCS7Detached(long cryptoContext, String strSourceFilePath, String strHashAlg) throws Exception;
    private native boolean JNIverifyFileSignaturePKCS7Detached(long cryptoContext, String strSignature, String strSourceFile) throws Exception;
    private native boolean JNIselectEncryptCert(long cryptoContext, String strSubjectDNFilter, String strIssuerDNFilter, String strSerialNumFilter, String strSM2CSPNameList) throws Exception;
    private native boolean JNIsetEncryptCert(long cryptoContext, String strBase64CertContent) throws Exception;
    private native String JNIgetEncryptCertInfo(long cryptoContext, String strInfoType) throws Exception;
    private native String JNIencryptMsgCMSEnvelope(long cryptoContext, String strMessage, String strEncryptAlg) throws Exception;
    private native String JNIdecryptMsgCMSEnvelope(long cryptoContext, String strEnvelope, String strSM2CSPNameList) throws Exception;
    private native String JNIgenSymKey(long cryptoContext, String strSymEncAlgorithm) throws Exception;
    private native boolean JNIsymEncryptFile(long cryptoContext, String strSourceFile, String strSymEncAlgorithm, String strHexSymKey, String strEncryptedFile) throws Exception;
    private native boolean JNIsymDecryptFile(long cryptoContext, String strEncryptedFile, String strSymEncAlgorithm, String strHexSymKey, String strSourceFile) throws Exception;
    private native String JNIgetSealImage(long cryptoContext, String strP11Name) throws Exception;
    private native String JNIgetLastErrorDesc(long cryptoContext) throws Exception;

    /**
     * 创建cryptoKit会话
     * @return void 无返回值
     */
    public void createSession() throws Exception {
        // Calling this again replaces the stored handle without releasing the earlier one, so each
        // session should be released before a new one is created.
        cryptoContext = JNIcreateSession();
    }

    /**
     * 释放cryptoKit会话
     * @return void 无返回值.
     */
    public void releaseSession() throws Exception {
        // The field keeps its value after release. The object does not track whether the handle is
        // still live, so calls that follow release still hand the old handle to native code.
        JNIreleaseSession(cryptoContext);
    }

    /**
     * 根据过滤条件选择签名证书
     * @return bool caSign成功或失败.
     */
    public boolean selectSignCert(String strSubjectDNFilter, String strIssuerDNFilter, String strSerialNumFilter, String strSM2CSPNameList)
            throws Exception {
        // Signing, PIN checks and sign certificate queries pass only the context, so a sign
        // certificate is expected to be selected in this session first.
        return JNIselectSignCert(cryptoContext, strSubjectDNFilter, strIssuerDNFilter, strSerialNumFilter, strSM2CSPNameList);
    }

    /**
     * 获取当前选择的签名证书的信息
     * @param strInfoType 证书信息类型
     * @return certInfo 返回证书信息
     */
    public String getSignCertInfo(String strInfoType) throws Exception {
        return JNIgetSignCertInfo(cryptoContext, strInfoType);
    }

    /**
     * 校验PIN
     * @param strKeyPin PIN
     * @return bool caSign成功或失败.
     * <br>如果PIN校验失败，可调用getLastErrorDesc接口获取错误信息。
     */
    public boolean validatePin(String strKeyPin) throws Exception {
        // A false result carries no reason. Call getLastErrorDesc right after to read it.
        return JNIvalidatePin(cryptoContext, strKeyPin);
    }

    /**
     * P1格式签名
     * @param bySourceData byte原文内容
     * @param nDataLen 原文长度
     * @param strHashAlg hash算法
     * @return signedData 签名结果
     */
    public String signByteMsgPKCS1(byte[] bySourceData, long nDataLen, String strHashAlg) {
        // Unlike most wrappers here, this one and verifyByteMsgPKCS1 declare no checked exception.
        // The length is passed separately from the array and is not compared with
        // bySourceData.length here, so callers keep the two consistent.
        return JNIsignByteMsgPKCS1(cryptoContext, bySourceData, nDataLen, strHashAlg);
    }

    /**
     * 验证p1格式的签名
     * @param strSignature 签名信息
     * @param strSignatureType 签名结果的编码类型
     * @param bySourceData byte格式的原文信息
     * @param nDataLen 原文长度
     * @param strHashAlg hash算法
     * @param strBase64Cert Base64格式的证书
     * @return bool caSign成功或失败.
     */
    public boolean verifyByteMsgPKCS1(String strSignature, String strSignatureType, byte[] bySourceData, long nDataLen, String strHashAlg, String strBase64Cert) {
        // Verification is checked against the certificate passed in strBase64Cert, and the call
        // forwards no selected certificate.
        return JNIverifyByteMsgPKCS1(cryptoContext, strSignature, strSignatureType, bySourceData, nDataLen, strHashAlg, strBase64Cert);
    }

    /**
     * CMS格式签名
     * @param strSourceData 待签原文
     * @param strHashAlg hash算法
     * @param bWithSourceData 是否附加原文，true则为附加原文的CMS，否则为分离式CMS
     * @return signedData CMS签名.
     */
    public String signMsgPKCS7(String strSourceData, String strHashAlg, boolean bWithSourceData) throws Exception {
        return JNIsignMsgPKCS7(cryptoContext, strSourceData, strHashAlg, bWithSourceData);
    }

    /**
     * CMS分离式签名验证
     * @param strSignature 签名结果
     * @param strSourceMsg 原文
     * @return bool caSign成功或失败
     */
    public boolean verifyMsgSignaturePKCS7Detached(String strSignature, String strSourceMsg) throws Exception {
        return JNIverifyMsgSignaturePKCS7Detached(cryptoContext, strSignature, strSourceMsg);
    }

    /**
     * P1文件格式签名
     * @param strSourceFilePath 文件路径
     * @param strHashAlg hash算法
     * @return signedData 签名结果
     */
    public String signFilePKCS1(String strSourceFilePath, String strHashAlg) throws Exception {
        return JNIsignFilePKCS1(cryptoContext, strSourceFilePath, strHashAlg);
    }

    /**
     * P1文件格式验证
     * @param strSignature 签名
     * @param strSignatureType 签名类型
     * @param strSourceFilePath 原文文件路径
     * @param strHashAlg hash算法
     * @param strBase64CertContent base64格式的证书原文内容
     * @return bool caSign成功或失败
     */
    public boolean verifyFileSignaturePKCS1(String strSignature, String strSignatureType, String strSourceFilePath, String strHashAlg, String strBase64CertContent)
            throws Exception {
        return JNIverifyFileSignaturePKCS1(cryptoContext, strSignature, strSignatureType, strSourceFilePath, strHashAlg, strBase64CertContent);
    }

    /**
     * CMS分离式文件格式签名
     * @param strSourceFilePath 原文文件路径
     * @param strHashAlg hash算法
     * @return signedData 签名结果
     */
    public String signFilePKCS7Detached(String strSourceFilePath, String strHashAlg) throws Exception {
        return JNIsignFilePKCS7Detached(cryptoContext, strSourceFilePath, strHashAlg);
    }

    /**
     * CMS分离式文件格式验证
     * @param strSignature 签名
     * @param strSourceFilePath 原文文件路径
     * @return bool caSign成功或失败
     */
    public boolean verifyFileSignaturePKCS7Detached(String strSignature, String strSourceFilePath) throws Exception {
        return JNIverifyFileSignaturePKCS7Detached(cryptoContext, strSignature, strSourceFilePath);
    }

    /**
     * 选择加密证书
     * @return bool 选择加密证书成功或失败.
     */
    public boolean selectEncryptCert(String strSubjectDNFilter, String strIssuerDNFilter, String strSerialNumFilter, String strSM2CSPNameList)
            throws Exception {
        // Envelope encryption passes only the context, so the recipient is whatever encryption
        // certificate was last chosen here or given to setEncryptCert.
        return JNIselectEncryptCert(cryptoContext, strSubjectDNFilter, strIssuerDNFilter, strSerialNumFilter, strSM2CSPNameList);
    }

    /**
     * 设置加密证书
     * @param strBase64CertContent 当前加密证书
     * @return bool 设置加密证书成功或失败
     */
    public boolean setEncryptCert(String strBase64CertContent) throws Exception {
        return JNIsetEncryptCert(cryptoContext, strBase64CertContent);
    }

    /**
     * 获取加密证书信息
     * @param strInfoType 证书信息类型
     * @return certInfo 返回证书信息
     */
    public String getEncryptCertInfo(String strInfoType) throws Exception {
        return JNIgetEncryptCertInfo(cryptoContext, strInfoType);
    }

    /**
     * 信封加密
     * @param strMessage 原文
     * @param strEncryptAlg 加密算法
     * @return encryptedData 返回信封加密数据
     */
    public String encryptMsgCMSEnvelope(String strMessage, String strEncryptAlg) throws Exception {
        return JNIencryptMsgCMSEnvelope(cryptoContext, strMessage, strEncryptAlg);
    }

    /**
     * 解密CMS信封消息
     * @param strEnvelope 信封数据
     * @param strSM2CSPNameList CSP过滤列表
     * @return decryptedData 返回解密数据
     */
    public String decryptMsgCMSEnvelope(String strEnvelope, String strSM2CSPNameList) throws Exception {
        return JNIdecryptMsgCMSEnvelope(cryptoContext, strEnvelope, strSM2CSPNameList);
    }

    /**
     * 生成对称密钥
     * @param strSymEncAlgorithm 对称加密算法
     * @return symmetricKey 返回对称密钥
     */
    public String genSymKey(String strSymEncAlgorithm) throws Exception {
        // The symEncryptFile and symDecryptFile calls take the key as a string parameter named
        // strHexSymKey, and no key is kept on the Java side.
        return JNIgenSymKey(cryptoContext, strSymEncAlgorithm);
    }

    /**
     * 对文件进行对称加密
     * @param strSourceFile 原文文件路径
     * @param strSymEncAlgorithm 对称加密算法
     * @param strHexSymKey 对称密钥
     * @param strEncryptedFile 加密文件路径
     * @return bool 对称加密文件操作成功或失败
     */
    public boolean symEncryptFile(String strSourceFile, String strSymEncAlgorithm, String strHexSymKey, String strEncryptedFile) throws Exception {
        return JNIsymEncryptFile(cryptoContext, strSourceFile, strSymEncAlgorithm, strHexSymKey, strEncryptedFile);
    }

    /**
     * 对文件进行对称解密
     * @param strEncryptedFile 加密文件路径
     * @param strSymEncAlgorithm 对称加密算法
     * @param strHexSymKey 对称密钥
     * @param strSourceFile 原文文件路径
     * @return bool 对称解密文件操作成功或失败
     */
    public boolean symDecryptFile(String strEncryptedFile, String strSymEncAlgorithm, String strHexSymKey, String strSourceFile) throws Exception {
        return JNIsymDecryptFile(cryptoContext, strEncryptedFile, strSymEncAlgorithm, strHexSymKey, strSourceFile);
    }

    /**
     * 获取印章图像
     * @param strP11Name p11名
     * @return sealImage 返回印章图像
     */
    public String getSealImage(String strP11Name) throws Exception {
        return JNIgetSealImage(cryptoContext, strP11Name);
    }

    /**
     * 获取最后错误信息
     * @return errorDesc 返回最后的错误描述
     * <br>功能介绍:本接口不能单独使用，要在其他接口调用完之后，立即调用，以获得详细的错误描述。
     */
    public String getLastErrorDesc() throws Exception {
        return JNIgetLastErrorDesc(cryptoContext);
    }

    static {
        // The library loads once, when the class is first initialized. The name is mapped per
        // platform by System.mapLibraryName, so it becomes a .dll on Windows or a lib-prefixed .so
        // on Linux. If the library is missing, class initialization fails and no method here can
        // be reached.
        System.loadLibrary("JNICryptoKit.EBidding");
    }
}
