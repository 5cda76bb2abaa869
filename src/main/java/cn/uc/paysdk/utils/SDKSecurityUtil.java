/*
 * Checks an optimized DEX file by digesting its first and last 5 KB blocks and comparing them with
 * digests kept in SdkPreference under a caller-given key. Each block is Base64-encoded, and the
 * MD5 of that text is what gets stored and compared.
 */
package cn.uc.paysdk.utils;

import android.text.TextUtils;

import cn.uc.paysdk.common.security.Base64;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.setting.SdkPreference;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 3rd sdk加密相关工具类，通过本类对相关文件进行Md5摘要校验
 */
public class SDKSecurityUtil {

	/** 做摘要验证的文件块大小 */
	private static final int BLOCK_SIZE = 5 * 1024;

    /**
     * 使用Md5摘要对优化后的DEX文件(ODEX)的首尾块进行校验
     *
     * @param isBuild 本操作是否用于建基线用途
     */
    public static boolean ODexValidate(String fullZipPath, String uniqueKey,
                                         boolean isBuild)
    {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fullZipPath, "r");
            // Example: a 12000-byte file digests bytes 0 to 5119 and 6880 to 11999; below 10240
            // bytes the two blocks overlap, and at exactly 5120 bytes they are the same block.
            long totalLen = raf.length();
        /* 文件小于验证块大小，则不属于可用的文件，直接验证错误 */
            if (totalLen < BLOCK_SIZE) {
                return false;
            }
            // 后缀块起始位置
            long suffixBegin = totalLen - BLOCK_SIZE;
            if (suffixBegin < 0) {
                return false;
            }

            byte[] perfixBuff = new byte[BLOCK_SIZE];
            byte[] suffixBuff = new byte[BLOCK_SIZE];
            int readLen = raf.read(perfixBuff);
            if (readLen != -1) {
                String perfixBase64 = Base64.encode(perfixBuff);
                String perfixMD5 = SecurityUtil.md5(perfixBase64);

                // A build run always overwrites the stored digest; a check run keeps the first
                // digest it sees and compares every later run against it.
                if (isBuild) {
                    SdkPreference.setODexPerfixMd5(uniqueKey, perfixMD5);
                } else {
                /* 从配置中读取前缀文件摘要信息 */
                    String localMD5 = SdkPreference.getODexPerfixMd5(uniqueKey);
                /* 若配置中还没有保存文件摘要信息，需要将当前摘要存入配置 */
                    if (TextUtils.isEmpty(localMD5)) {
                        SdkPreference.setODexPerfixMd5(uniqueKey, perfixMD5);
                    } else {
                    /* 对比本地摘要和真实摘要之间的关系 */
                        if (!localMD5.equals(perfixMD5))
                        {
                        /* 前缀摘要没有通过校验 */
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }

            // The prefix digest may already have been stored when the suffix check fails, so a
            // call that returns false can still change SdkPreference.
            raf.seek(suffixBegin);
        /* 读取后缀文件 */
            readLen = raf.read(suffixBuff);
            if (readLen != -1) {
                String suffixBase64 = Base64.encode(suffixBuff);
                String suffixMD5 = SecurityUtil.md5(suffixBase64);
                if (isBuild) {
                    SdkPreference.setODexSuffixMd5(uniqueKey, suffixMD5);
                } else {
                /* 从配置中读取后缀文件摘要信息 */
                    String localMD5 = SdkPreference.getODexSuffixMd5(uniqueKey);
                /* 若配置中还没有保存文件摘要信息，需要将当前摘要存入配置 */
                    if (TextUtils.isEmpty(localMD5)) {
                        SdkPreference.setODexSuffixMd5(uniqueKey, suffixMD5);
                    } else {
                    /* 对比本地摘要和真实摘要之间的关系 */
                        if (!localMD5.equals(suffixMD5))
                        {
                        /* 后缀摘要没有通过校验 */
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (IOException ioe) {
            // Any I/O error, such as a missing file, counts as a failed check.
            ioe.printStackTrace();
            return false;
        }finally{
        	if(raf!=null){
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when both blocks were read and each digest was either stored or matched.
        return true;
    }
}
