/*
 * Decides whether an incoming service request is allowed and writes the outcome as an error code
 * and message on the response. callService parses the JSON body into an AuthBean, checks the
 * required fields and, for svrType 3, screens the content for sensitive words. It then hands off
 * to checkAuth, which runs these steps in a fixed order and returns the first failure: the
 * Authorization header and timestamp window, protected-number blacklist, IP whitelist, account
 * lookup and status, MD5 signature, app ownership and status, balance, and finally per-number rate
 * limiting. The blacklist and rate-limit steps share one per-number result map stored in the
 * response's otherMap, so the rate limiter skips numbers the blacklist already failed. After
 * checking, that map is rewritten into errorCode/errorMsg entries.
 */
package com.lanlevio.service;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.reflect.TypeToken;
import com.lanlevio.access.client.HttpUtils;
import com.lanlevio.cache.GlobalCache;
import com.lanlevio.core.config.ConfigUtils;
import com.lanlevio.core.consts.EnumType.BusiErrorCode;
import com.lanlevio.core.util.Convert;
import com.lanlevio.core.util.DateUtil;
import com.lanlevio.core.util.EncryptUtil;
import com.lanlevio.core.util.JsonUtil;
import com.lanlevio.core.util.StringUtil;
import com.lanlevio.dao.PstnDao;
import com.lanlevio.engine.model.ServiceRequest;
import com.lanlevio.engine.model.ServiceResponse;
import com.lanlevio.engine.spi.impl.DefaultServiceCallBack;
import com.lanlevio.factory.SensitiveWordFactory;
import com.lanlevio.model.AuthBean;
import com.lanlevio.redis.RedisOpClient;
import com.lanlevio.util.CommonRedisOp;
import com.lanlevio.util.RedisKeyUtils;

import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @describe ：权限校验
 */
@Service
public class AuthService extends DefaultServiceCallBack {
    private static Logger logger = LogManager.getLogger(AuthService.class); // 日志
    /**
     * Key in the response's otherMap for the per-number result map. While checks run, its values
     * are BusiErrorCode constants; dealNumberResult later replaces each one with an
     * errorCode/errorMsg map.
     */
    private static final String NUMBER_RESULT_NAME = "numberResult";

    /**
     * Passed to the CommonRedisOp lookups together with a statement id such as common.getUser or
     * common.getApp.
     */
    @Autowired
    private PstnDao pstnDao;

    /**
     * Entry point. Each validation failure sets its own error code and returns at once. Only a
     * request that passes every field check reaches checkAuth, whose single result becomes the
     * response code.
     */
    public void callService(ChannelHandlerContext ctx, ServiceRequest request, ServiceResponse response,
            Map<String, Object> paramsObject) {
        String requestString = request.getRequestString();

        // The request body is expected to be JSON whose fields map onto AuthBean.
        AuthBean authBean = (AuthBean) JsonUtil.fromJson(requestString, new TypeToken<AuthBean>() {
        }.getType());
        if (StringUtils.isEmpty(authBean.getIp())) {
            setResponse(BusiErrorCode.B_200000, response);
            return;
        }
        // svrType must be 1 to 9 digits and lie in 0..10. Nine digits cannot overflow
        // Integer.valueOf. Examples: "12" passes the pattern but fails the range, and "-1" fails
        // the pattern. This range also keeps the later Integer.parseInt calls and the 11-slot
        // arrays in checkOneMobileLimit and checkBalance indexable.
        if (StringUtils.isEmpty(authBean.getSvrType()) || !authBean.getSvrType().matches("[0-9]{1,9}") || Integer.valueOf(
                authBean.getSvrType()) < 0 || Integer.valueOf(authBean.getSvrType()) > 10) {
            setResponse(BusiErrorCode.B_200001, response);
            return;
        }
        if (StringUtils.isEmpty(authBean.getAppId())) {
            setResponse(BusiErrorCode.B_102100, response);
            return;
        }
        if (StringUtils.isEmpty(authBean.getUniqueId())) {
            setResponse(BusiErrorCode.B_200003, response);
            return;
        }
        // Only svrType "3" requires non-empty content and a sensitive-word screen. Any match
        // rejects the request with B_104181.
        if ("3".equals(authBean.getSvrType())) {
            if (StringUtil.isEmpty(authBean.getContent())) {// 短信发送时,短信内容为空提示
                setResponse(BusiErrorCode.B_200004, response);
                return;
            }
            Set<String> set = SensitiveWordFactory.checkSensitiveWord(authBean.getContent());
            if (set.size() > 0) {
                logger.warn("文本内容包含敏感词句");
                setResponse(BusiErrorCode.B_104181, response);
                return;
            }
        }
        // checkAuth returns B_000000 or the code of the first check that failed.
        BusiErrorCode busiErrorCode = checkAuth(response, authBean.getAuth(), authBean.getSig(),
                authBean.getSid(), authBean.getAppId(), authBean.getIp(), authBean.getaCaller(),
                authBean.getaCallee(), authBean.getbCaller(), authBean.getbCallee(), authBean.getIsBalance(),
                authBean.getSvrType());
        // Must run after checkAuth, because the blacklist and rate-limit steps fill the per-number
        // map during that call.
        dealNumberResult(response);
        setResponse(busiErrorCode, response);
    }

    /**
     * 请求权限校验(主账号有效性、余额、IP鉴权/白名单、A/B号是否保号、频率限制)
     *
     * @param auth
     * @param sig
     * @param sid
     * @param appId
     * @param ip
     * @return
     */
    private BusiErrorCode checkAuth(ServiceResponse response, String auth, String sig, String sid, String appId,
            String ip, String aCaller, String aCallee, String bCaller, String bCallee, String isBalance,
            String svrType) {
        // Success code, replaced by each sub-check's result in turn.
        BusiErrorCode busiErrorCode = BusiErrorCode.B_000000;
        EncryptUtil encryptUtil = new EncryptUtil();

        /**** 校验签名 ****/
        if (StringUtil.isEmpty(auth)) {
            logger.warn("主账号[" + sid + "]请求包头Authorization参数为空");
            return BusiErrorCode.B_101100;// Authorization参数不能为空
        }
        // Base64解码
        try {
            // The decoded header must have the form "accountId:timestamp".
            auth = encryptUtil.base64Decoder(auth);
        } catch (Exception e) {
            logger.warn("主账号[" + sid + "]Authorization参数" + "Base64解码失败");
            return BusiErrorCode.B_101101;// Authorization参数Base64解码失败
        }
        // 参数检查
        String[] auths = auth.split(":");
        // Exactly two parts are accepted. Examples: "a:b:c" gives three parts and is rejected.
        // "id:" gives one part, because split drops trailing empty strings, and also returns
        // B_101101.
        if (auths.length != 2) {
            logger.warn("主账号[" + sid + "]Authorization参数" + "Base64解码失败");
            return BusiErrorCode.B_101101;// Authorization参数Base64解码失败
        }
        if (StringUtil.isEmpty(auths[0])) {
            logger.warn("主账号[" + sid + "]Authorization参数解码后账户ID为空");
            return BusiErrorCode.B_101102;// Authorization参数解码后账户ID为空
        }
        if (StringUtil.isEmpty(auths[1])) {
            logger.warn("主账号[" + sid + "]Authorization参数解码后时间戳为空");
            return BusiErrorCode.B_101103;// Authorization参数解码后时间戳为空
        }
        // The account id inside the header must be exactly 32 characters.
        if (auths[0].length() != 32) {
            logger.warn("主账号[" + sid + "]Authorization参数解码后格式有误");
            // Authorization参数解码后格式有误
            return BusiErrorCode.B_101104;
        }
        if (StringUtil.isEmpty(sid)) {// 校验请求地址中账户ID是否为空
            logger.warn("主账号[" + sid + "]主账户ID为空");
            return BusiErrorCode.B_101112;// 参数中主账户ID为空
        }
        // 校验请求地址中Authorization中参数的是否一致
        if (!auths[0].equals(sid)) {
            logger.warn("主账号[" + sid + "]Authorization参数中账户ID跟请求地址中的账户ID不一致");
            // Authorization参数中账户ID跟请求地址中的账户ID不一致
            return BusiErrorCode.B_101113;
        }
        if (StringUtil.isEmpty(sig)) {
            logger.warn("主账号[" + sid + "]Sig参数为空");
            return BusiErrorCode.B_101114;// Sig参数不能为空
        }
        if (sid.length() != 32) {
            logger.warn("主账号[" + sid + "]主账户ID长度有误");
            return BusiErrorCode.B_101118;// 主账户ID长度有误
        }
        // Only ASCII letters and digits are allowed. For example, a 32-character id containing "-"
        // is rejected with B_101105.
        if (!sid.matches("^[a-zA-Z0-9]+$")) { //只能是大小写字符和数字的组合。
            logger.warn("主账号[" + sid + "]存在非法字符");
            return BusiErrorCode.B_101105;
        }
        Long reqTime = 0L;
        try {
            // Any parse failure of the timestamp text is reported as B_101104, the same code used
            // for a bad id length. The result is compared with Date.getTime(), so it is treated as
            // epoch milliseconds.
            reqTime = DateUtil.getTime(auths[1]);
        } catch (Exception ignore) {
            logger.warn("[" + auths[1] + "]Authorization参数解码后时间格式有误");
            return BusiErrorCode.B_101104;// Authorization参数解码后时间格式有误
        }
        // 默认5分钟有效期
        Long timeOut = (Long) ConfigUtils.getProperty("auth.request.有效时间", 300L, Long.class);
        long nowTime = new Date().getTime();
        // The window is symmetric around the current time: |now - reqTime| must be at most timeOut
        // seconds. With timeOut 300, a timestamp 299 s old or 299 s in the future passes. One 301
        // s old falls through to B_101106.
        if (reqTime + timeOut * 1000 >= nowTime && reqTime - timeOut * 1000 <= nowTime) {
            logger.debug("开始校验是否是受保护号码");
            // parseInt cannot fail here, because callService already restricted svrType to digits
            // in 0..10.
            busiErrorCode = checkMobileBlack(Integer.parseInt(svrType), aCaller, aCallee, bCaller, bCallee,
                    response);
            logger.debug("校验是否是受保护号码完成");
            if (BusiErrorCode.B_000000 != busiErrorCode) {
                return busiErrorCode;
            }
            // 获取参数后查询authKey、主账户ID
            try {
                logger.debug("开始校验是否是服务器白名单");

                // The IP whitelist is checked before the account is even looked up.
                busiErrorCode = checkWhiteAddress(ip, appId);
                logger.debug("校验是否是服务器白名单完成");
                if (BusiErrorCode.B_000000 != busiErrorCode) {
                    return busiErrorCode;
                }

                String key = RedisKeyUtils.getKey("auth_main:", sid);
                // The account hash is looked up by sid. A null or empty map means the account does
                // not exist.
                Map<String, String> map = CommonRedisOp.getHashMap(pstnDao,
                        GlobalCache.getCacheKey("common.getAllUser", sid), "common.getUser", key, sid);
                if (map == null || map.isEmpty()) {
                    logger.warn("主账号[" + sid + "]账户不存在");
                    return BusiErrorCode.B_101111;    //主账户信息不存在
                }

                // 校验token
                String token = map.get("token");
                // 账户状态
                String status = map.get("status");
                // ---- 校验逻辑
                if (token == null) {
                    logger.warn("token[" + sid + "]不存在");
                    return BusiErrorCode.B_101117;    //TOKEN不存在
                }
                // An empty status or status "6" means the account is closed. The empty check also
                // keeps status.equals below from seeing null.
                if (StringUtils.isEmpty(status) || "6".equals(status)) {
                    logger.warn("主账号[" + sid + "]已关闭");
                    return BusiErrorCode.B_101108;    //账户已关闭
                }
                // Statuses "0" and "2" mean the account is not activated. Any other non-empty
                // status passes.
                if (status.equals("0") || "2".equals(status)) {
                    logger.warn("主账号[" + sid + "]未激活");
                    return BusiErrorCode.B_101109;    //账户未激活
                }

                // Sig校验，仅当authKey校验成功后进行
                String md5 = "";
                // The signature is the MD5 of accountId + token + timestamp, using the timestamp
                // text exactly as it appeared in the header. If hashing throws, md5 stays "" and
                // can never match the non-empty sig, so the request fails with B_101115.
                try {
                    md5 = encryptUtil.md5Digest(auths[0] + token + auths[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both sides are upper-cased before the byte comparison, so hex case does not
                // matter: "ab12" matches "AB12".
                if (!MessageDigest.isEqual(md5.toUpperCase().getBytes(StandardCharsets.UTF_8),
                        sig.toUpperCase().getBytes(StandardCharsets.UTF_8))) {
                    logger.warn("主账号[" + auths[0] + "]Sig校验失败");
                    return BusiErrorCode.B_101115;// Sig校验失败
                }

                // App ownership and status are only checked once the signature is valid.
                busiErrorCode = checkApp(appId, sid);
                if (BusiErrorCode.B_000000 != busiErrorCode) {
                    return busiErrorCode;
                }
                // 余额校验
                logger.debug("开始校验余额是否足够");
                busiErrorCode = checkBalance(svrType, isBalance, sid, appId);
                if (BusiErrorCode.B_000000 != busiErrorCode) {
                    return busiErrorCode;
                }
                logger.debug("校验余额是否足够完成");
            } catch (Exception e) {
                logger.error("查询主账号", e);
                return BusiErrorCode.B_102105;// 查询异常
            }
        } else {
            logger.warn("主账号[" + sid + "]Authorization参数解码后时间戳过期");
            return BusiErrorCode.B_101106;    // Authorization参数解码后时间戳过期
        }
        if (BusiErrorCode.B_000000 != busiErrorCode) {
            return busiErrorCode;
        }
        // 频率限制
        logger.debug("开始校验是否超频");
        // Rate limiting runs last, so the counters only grow for requests that passed every
        // earlier check. It also reuses the per-number map, so numbers the blacklist marked as
        // failed are not counted.
        busiErrorCode = checkLimit(appId, Integer.parseInt(svrType), aCaller, aCallee, bCaller, bCallee, response);
        logger.debug("校验是否超频完成");
        return busiErrorCode;

    }

    /**
     * 处理号码
     *
     * @param serviceResponse
     */
    private void dealNumberResult(ServiceResponse serviceResponse) {
        // Only acts if a blacklist or rate-limit step created the map. Replacing values of
        // existing keys does not change the key set, so putting while iterating keySet is allowed
        // for the HashMap built by getNumberResultMap. Every value must still be a BusiErrorCode
        // at this point.
        if (serviceResponse.getOtherMap().containsKey(NUMBER_RESULT_NAME)) {
            Map<String, Object> map = getNumberResultMap(serviceResponse);
            for (String key : map.keySet()) {
                map.put(key, getBusiErrorCodeMap((BusiErrorCode) map.get(key)));
            }
        }
    }
//    校验应用状态,sid
    private BusiErrorCode checkApp(String appId, String sid) {
        // Success is the default. An empty appId or appId "0" skips every app check.
        BusiErrorCode busiErrorCode = BusiErrorCode.B_000000;
        if (StringUtil.isNotEmpty(appId)  && !(appId.equals("0"))) {
            String appkey = RedisKeyUtils.getKey("auth_app:", appId);
            // The app record is read as a JSON string keyed by appId.
            String appJson = CommonRedisOp.getOneInfoString(pstnDao,
                    GlobalCache.getCacheKey("common.getAllApp", appId), "common.getApp", appkey, appId);
            if (StringUtil.isNotEmpty(appJson)) {
                JSONObject jObject = JsonUtil.toJsonObj(appJson);
                String appStatus = jObject.getString("status");
                String appstype = jObject.getString("app_type");
                String this_sid = jObject.getString("sid");
                // An app belonging to a different account returns B_102105, the same code
                // checkAuth uses for lookup exceptions.
                if (!sid.equals(this_sid)){
                    return BusiErrorCode.B_102105;    // appId与sid不匹配
                }
                // Only apps with app_type "1" are status-checked. Statuses 2 through 6 mean the
                // app is not in effect, and other app types pass whatever their status.
                if (appstype.equals("1") && ("2".equals(appStatus) || "3".equals(appStatus) || "4".equals(appStatus)
                        || "5".equals(appStatus) || "6".equals(appStatus))) {
                    return BusiErrorCode.B_102103;    //应用未生效
                }
            } else {
                // No app record found gives B_102102.
                return BusiErrorCode.B_102102;// 应用不存在
            }
        }
        return busiErrorCode;
    }

    /**
     * Creates the map on first use and stores it in otherMap. As a result, the blacklist step, the
     * rate-limit step and dealNumberResult all work on the same instance.
     */
    private Map<String, Object> getNumberResultMap(ServiceResponse serviceResponse) {
        Map<String, Object> numberResultMap = (Map<String, Object>) serviceResponse.getOtherMap().get(NUMBER_RESULT_NAME);
        if (numberResultMap == null) {
            numberResultMap = new HashMap<String, Object>();
            serviceResponse.getOtherMap().put(NUMBER_RESULT_NAME, numberResultMap);
        }
        return numberResultMap;
    }

    /**
     * 是否受保护号码
     *
     * @param svrType
     * @param aCaller
     * @param aCallee
     * @param bCaller
     * @param bCallee
     * @return
     */
    private BusiErrorCode checkMobileBlack(Integer svrType, String aCaller, String aCallee, String bCaller,
            String bCallee, ServiceResponse serviceResponse) {
        // Types 0, 1, 6, 8, 9 and 10 skip the blacklist. Types 2 and 7 check aCallee then bCallee.
        // Type 5 checks aCaller then bCallee. Types 3 and 4 check each comma-separated aCallee and
        // record per-number results. bCaller is never consulted.
        if (svrType == 0 || svrType == 1) {
            return BusiErrorCode.B_000000;
        }
        if (svrType == 2) {
            BusiErrorCode busiErrorCode = checkOneMobileBlack(aCallee);
            if (busiErrorCode != BusiErrorCode.B_000000) {
                return busiErrorCode;
            }
            busiErrorCode = checkOneMobileBlack(bCallee);
            return busiErrorCode;
        } else if (svrType == 3) {//校验被叫号码
            return checkEachMobileBlack(aCallee, getNumberResultMap(serviceResponse));
        } else if (svrType == 4) {//校验被叫号码
            return checkEachMobileBlack(aCallee, getNumberResultMap(serviceResponse));
        } else if (svrType == 5) {//A号、X、B号
            BusiErrorCode busiErrorCode = checkOneMobileBlack(aCaller);
            if (busiErrorCode != BusiErrorCode.B_000000) {
                return busiErrorCode;
            }
            busiErrorCode = checkOneMobileBlack(bCallee);
            return busiErrorCode;
        } else if (svrType == 6) {//不校验
        }else if (svrType == 7){//IPCC被叫
            BusiErrorCode busiErrorCode = checkOneMobileBlack(aCallee);
            if (busiErrorCode != BusiErrorCode.B_000000) {
                return busiErrorCode;
            }
            busiErrorCode = checkOneMobileBlack(bCallee);
            return busiErrorCode;
        }else if (svrType == 8 || svrType == 9 || svrType == 10) {
        }
        return BusiErrorCode.B_000000;
    }

    /**
     * The result starts as B_100009 and turns into success as soon as any checked number passes,
     * so the batch fails only when no number passes. Trace for "111,222" with 111 blacklisted: the
     * map becomes {111: B_100009, 222: B_000000} and the call returns B_000000. An empty string
     * returns success.
     */
    private BusiErrorCode checkEachMobileBlack(String mobile, Map<String, Object> numberResultMap) {
        BusiErrorCode busiErrorCode = BusiErrorCode.B_100009;
        if (StringUtils.isNotEmpty(mobile)) {
            String[] numbers = mobile.split(",");
            if (numbers != null && numbers.length > 0) {
                for (String number : numbers) {
                    // The && binds before ||. A number is checked if it is absent, mapped to null,
                    // or already marked B_000000. A number already holding an error code is
                    // skipped.
                    if (numberResultMap.containsKey(number) && numberResultMap
                            .get(number) == BusiErrorCode.B_000000 || numberResultMap.get(number) == null) {
                        BusiErrorCode errorCode = checkOneMobileBlack(number);
                        if (errorCode == BusiErrorCode.B_000000) {
                            busiErrorCode = errorCode;
                        }
                        numberResultMap.put(number, errorCode);
                    }
                }
            }
            return busiErrorCode;
        } else {
            return BusiErrorCode.B_000000;
        }
    }

    /**
     * Looks only in the local cache for a blacklist entry. Any non-empty hash marks the number as
     * protected. An empty number always passes.
     */
    private BusiErrorCode checkOneMobileBlack(String mobile) {
        BusiErrorCode busiErrorCode = BusiErrorCode.B_000000;
        if (StringUtil.isNotEmpty(mobile)) {
            //校验号码在黑名单
            Map<String, String> number = CommonRedisOp
                    .getHashMapCacheOnly(GlobalCache.getCacheKey("common.getAllBlackMobile", mobile));
            if (number != null && number.size() > 0) {
                logger.warn("号码[" + mobile + "]为受保护的号码");
                return BusiErrorCode.B_100009;
            }
        }
        return busiErrorCode;
    }


    /**
     * 服务器IP白名单校验
     *
     * @param ip
     * @param appId IP为空或白名单为空,默认校验通过
     * @return
     */
    private BusiErrorCode checkWhiteAddress(String ip, String appId) {
        // The check passes when the IP is empty, the appId is empty, the app has no whitelist
        // record, or white_address is blank.
        BusiErrorCode busiErrorCode = BusiErrorCode.B_000000;
        if (!StringUtil.isEmpty(ip)) {
            try {

                if (StringUtil.isNotEmpty(appId)) {
                    String whiteListJson = CommonRedisOp.getOneInfoStringCacheOnly(
                            GlobalCache.getCacheKey("common.getAllWhiteList", appId));
                    if (StringUtil.isNotEmpty(whiteListJson)) {
                        JSONObject jsonObject = JsonUtil.toJsonObj(whiteListJson);
                        String allowip = jsonObject.getString("white_address");
                        if (StringUtil.isBlank(allowip)) {
                            return busiErrorCode;
                        }

                        boolean pass = false;
                        String allowips[] = allowip.split(";");
                        for (int i = 0; i < allowips.length; i++) {
                            if (ip.equals(allowips[i])) {
                                pass = true;
                                break;
                            }
                        }

                        if (!pass) {
                            logger.warn("不合法访问ip=" + ip);
                            busiErrorCode = BusiErrorCode.B_100005;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse or lookup error also rejects the IP with B_100005.
                logger.error("失败", e);
                busiErrorCode = BusiErrorCode.B_100005;
            }

        }
        return busiErrorCode;
    }

    /**
     * 频率限制
     *
     * @param appId
     * @param svrType
     * @param aCaller
     * @param aCallee
     * @param bCaller
     * @param bCallee
     * @return
     */
    private BusiErrorCode checkLimit(String appId, Integer svrType, String aCaller, String aCallee, String bCaller,
            String bCallee, ServiceResponse serviceResponse) {//A号码,B号码,C号码

        // Only types 3 and 4 are rate-limited, per comma-separated aCallee number. Every other
        // type returns success here.
        if (svrType == 0 || svrType == 1) {
            return BusiErrorCode.B_000000;
        }
        if (svrType == 2) {
            return BusiErrorCode.B_000000;
        } else if (svrType == 3) {//短验校验被叫
            return checkEachMobileLimit(appId, svrType, aCallee, getNumberResultMap(serviceResponse));
        } else if (svrType == 4) {//语音验证码校验被叫
            return checkEachMobileLimit(appId, svrType, aCallee, getNumberResultMap(serviceResponse));
        } else if (svrType == 5) {//A号、X、B号
            return BusiErrorCode.B_000000;
        } else if (svrType == 6) {// 暂时没有做
            return BusiErrorCode.B_000000;
        } else if (svrType == 7 || svrType == 8 || svrType == 9 || svrType == 10) {//不校验
        }
        return BusiErrorCode.B_000000;
    }

    /**
     * Uses the same aggregation as checkEachMobileBlack. The result starts as B_105122 and becomes
     * success if any checked number is under its limit. Numbers the blacklist already failed are
     * skipped and not counted. For "111,222" with 111 blacklisted, only 222 is counted and its
     * result decides the outcome.
     */
    private BusiErrorCode checkEachMobileLimit(String appId, Integer svrType, String mobile, Map<String, Object> numberResultMap) {
        BusiErrorCode busiErrorCode = BusiErrorCode.B_105122;
        if (StringUtils.isNotEmpty(mobile)) {
            String[] numbers = mobile.split(",");
            if (numbers != null && numbers.length > 0) {
                for (String number : numbers) {
                    if (numberResultMap.containsKey(number) && numberResultMap
                            .get(number) == BusiErrorCode.B_000000 || numberResultMap.get(number) == null) {
                        BusiErrorCode errorCode = checkOneMobileLimit(appId, svrType, number);
                        if (errorCode == BusiErrorCode.B_000000) {
                            busiErrorCode = errorCode;
                        }
                        numberResultMap.put(number, errorCode);
                    }
                }
            }
            return busiErrorCode;
        } else {
            return BusiErrorCode.B_000000;
        }
    }

    /**
     * Builds the per-number entry that replaces each enum in the response's number map.
     */
    private Map<String, Object> getBusiErrorCodeMap(BusiErrorCode busiErrorCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("errorCode", busiErrorCode.getErrCode());
        map.put("errorMsg", busiErrorCode.getErrMsg());
        return map;
    }

    /**
     * 每个号码请求频率数统计
     *
     * @param appId 应用ID
     * @param svrType 业务类型
     * @param mobile 号码
     * @return 非法时返回的错误码
     */
    private synchronized BusiErrorCode checkOneMobileLimit(String appId, Integer svrType, String mobile) {
        BusiErrorCode busiErrorCode = BusiErrorCode.B_000000;
        // Indexed by svrType 0..10, the same range callService enforces. An empty slot means that
        // type has no rate-limit setting and the check is skipped.
        String keyCount[] = new String[]{
                "", "",
                "callbackRateCount", // 2
                "voiceRateCount",    // 3
                "voiceRateCount",    // 4
                "safeCallRateCount", // 5
                "",                  // 6
                "ipccRateCount",     // 7
                "",                  // 8
                "",                  // 9
                "",                  // 10
        };
        String keyTime[] = new String[]{
                "", "",
                "callbackRateTime",
                "voiceRateTime",
                "voiceRateTime",
                "safeCallRateTime",
                "",
                "ipccRateTime",
                "",
                "",
                "",
        };

        if (StringUtil.isEmpty(keyCount[svrType]) || StringUtils.isEmpty(keyTime[svrType])) {
            logger.warn("svrType=[" + svrType + "]的业务类型还没实现超频功能，跳过");
            return busiErrorCode;
        }
        // There is one counter per svrType, appId and number.
        String redisKey = RedisKeyUtils.getKey("auth_rl:" + svrType + ":", appId + ":" + mobile);

        // 查询频率限制配置数据
        Map<String, String> limitMap = CommonRedisOp
                .getHashMapCacheOnly(GlobalCache.getCacheKey("common.getAllRateLimit", appId));
        // A missing rule set, or a rule set without both keys for this type, lets the request
        // through.
        if (limitMap != null && !limitMap.isEmpty()) {
            if (limitMap.containsKey(keyTime[svrType]) && limitMap.containsKey(keyCount[svrType])) {
                // rateTime is a window in seconds, used both as the key expiry and against elapsed
                // seconds. rateCount is the number of requests allowed in that window.
                Integer rateTime = Convert.toInteger(limitMap.get(keyTime[svrType]));// 限定时间
                Integer rateCount= Convert.toInteger(limitMap.get(keyCount[svrType]));
                // 在redis中获取
                String redisValue = RedisOpClient.get(redisKey);
                Map<String, Object> redisParam = new HashMap<String, Object>();
                String data = "";
                if (redisValue != null) {
                    Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(redisValue,
                            new TypeToken<Map<String, Object>>() {
                            }.getType());
                    // Once the stored count reaches rateCount, the request is rejected without
                    // incrementing. With rateCount 3, requests store counts 1, 2 and 3, and the
                    // fourth gets B_105122.
                    if (Integer.parseInt(String.valueOf(map.get("currentCount"))) >= rateCount) {
                        logger.info("Redis查得请求次数为=" + map.get("currentCount") + ",应用appId=["
                                + appId + "]的请求频率为:" + rateCount + " 已超频");
                        return BusiErrorCode.B_105122;
                    }
                    int recordNumInt = Integer.parseInt(String.valueOf(map.get("currentCount")));
                    long currentTimeStamp = System.currentTimeMillis();
                    // The window start is kept unchanged, so the window is fixed from the first
                    // request rather than sliding. Example: rateTime 60, first request at T, now
                    // T+45 s. timeAlive is 60 - 45 = 15, and the key is rewritten with count+1 and
                    // a 15 s expiry.
                    long timeBetween = currentTimeStamp - Long.parseLong(String.valueOf(map.get("currentTime")));// 上次请求与这次请求的时间差
                    long timeAlive = rateTime - timeBetween / 1000;
                    recordNumInt = recordNumInt + 1; // 请求次数自增1
                    // This rewrite stores only currentTime and currentCount, so rec survives only
                    // until the first increment.
                    redisParam.put("currentTime", map.get("currentTime") + "");
                    redisParam.put("currentCount", recordNumInt + "");
                    data = JsonUtil.toJsonStr(redisParam);
                    RedisOpClient.setAndExpire(redisKey, data, Math.toIntExact(timeAlive));
                    logger.info("应用[" + appId + "]号码[" + mobile + "]当前请求次数为:" + recordNumInt + ",限定时间内的请求次数为:" + rateCount);
                } else {
                    // A configured count of 0 or less rejects even the first request.
                    if (rateCount <= 0) {
                        logger.info("Redis查得请求次数为=" + 1 + ",应用appId=["
                                + appId + "]的请求频率为:" + rateCount + " 已超频");
                        return BusiErrorCode.B_105122;
                    }
                    long timeStamp = System.currentTimeMillis();
                    if (StringUtils.isEmpty(redisValue) || redisValue == null) {
                        redisParam.put("currentTime", timeStamp + "");
                        redisParam.put("currentCount", 1 + "");
                        redisParam.put("rec", DateUtil.getNow(null));
                        data = JsonUtil.toJsonStr(redisParam);
                        // The first request in a window creates the record with count 1 and an
                        // expiry of the full rateTime.
                        RedisOpClient.setAndExpire(redisKey, data, rateTime);
                        logger.info("应用[" + appId + "]号码[" + mobile + "]当前请求次数为:" + 1 + ",限定时间内的请求次数为:" + rateCount);
                    }
                }
            } else {
                // Rules exist for the app but lack the time or count key for this type.
                logger.info("appId=[" + appId + "]的业务svrType=[" + svrType + "]超频规则次数或间隔为空,不校验");
            }
        } else {
            logger.info("appId=[" + appId + "]未配置超频规则，跳过");
        }
        return busiErrorCode;
    }

    /*         总账号余额校验： 先查本地缓存和Redis，都没有时查询UBS
         * 应用余额校验: 先查本地缓存和Redis，都没有时查询UBS 参数中isBalance=1在需要计费的校验
                     * sid 主账号
                     * appId 应用
                     * svrType 业务类型
                     */
    private BusiErrorCode checkBalance(String svrType, String isBalance, String sid, String appId) {
        // Passes unless the account is on charge model "0" and isBalance is "1". In that case, the
        // account and then the app must each have a balance above zero.
        BusiErrorCode busiErrorCode = BusiErrorCode.B_000000;
        // Statement ids for the charge-model lookup, indexed by svrType 0..10. Types 0, 1, 6 and 8
        // to 10 have empty entries.
        String[] allSqlCode = new String[]{
                "", "",
                "common.getAllCallbackChargeModel", // 2
                "common.getAllVoiceChargeModel",    // 3
                "common.getAllVoiceChargeModel",    // 4
                "common.getAllSafeCallChargeModel", // 5
                "",                                 // 6
                "common.getAllIpccChargeModel",     // 7
                "",                                 // 8
                "",                                 // 9
                "",                                 // 10
        };

        String[] sqlCode = new String[]{
                "", "",
                "common.getCallbackChargeModel", // 2
                "common.getVoiceChargeModel",    // 3
                "common.getVoiceChargeModel",    // 4
                "common.getSafeCallChargeModel", // 5
                "",                              // 6
                "common.getIpccChargeModel",     // 7
                "",                              // 8
                "",                              // 9
                "",                              // 10
        };

        // Looks up the account's own charge model first. An empty result falls back to the record
        // stored under sid "0", labelled the default package.
        Map<String, String> chargeModelMap = CommonRedisOp.getHashMap(pstnDao,
                GlobalCache.getCacheKey(allSqlCode[Integer.valueOf(svrType)], sid),
                sqlCode[Integer.valueOf(svrType)], RedisKeyUtils.getKey(sqlCode[Integer.valueOf(svrType)], sid), sid);
        if (chargeModelMap == null || chargeModelMap.isEmpty()) {
            logger.info("主账户未配置套餐，查询默认套餐.");
            chargeModelMap = CommonRedisOp.getHashMap(pstnDao,
                    GlobalCache.getCacheKey(allSqlCode[Integer.valueOf(svrType)], "0"),
                    sqlCode[Integer.valueOf(svrType)], RedisKeyUtils.getKey(sqlCode[Integer.valueOf(svrType)], "0"),
                    "0");
        }
        // A missing chargeModel key becomes the string "null". That, like any value other than
        // "0", takes the branch that skips balance checks.
        String chargeModel = String.valueOf(chargeModelMap.get("chargeModel"));
        if ("0".equals(chargeModel)) {
            if (StringUtil.isNotEmpty(isBalance) && "1".equals(isBalance)) {
                //查询总账号余额,先查询缓存和Redis；都没有时查询UBS
                Long mainBalance = 0L;
                // Each balance is looked up in order: local cache, then Redis, then the remote UBS
                // balance service. A value found in Redis is copied into the local cache, and a
                // value fetched remotely is written to Redis.
                String mainBalanceString = CommonRedisOp
                        .getOneInfoStringCacheOnly(RedisKeyUtils.getKey("auth_balance:", sid));
                if (StringUtil.isNotEmpty(mainBalanceString)) {
                    mainBalance = Long.valueOf(mainBalanceString);
                } else {
                    mainBalanceString = RedisOpClient.get(RedisKeyUtils.getKey("auth_balance:", sid));
                    if (StringUtil.isNotEmpty(mainBalanceString)) {
                        mainBalance = Long.valueOf(mainBalanceString);
                        GlobalCache.setCache(RedisKeyUtils.getKey("auth_balance:", sid), mainBalance);
                    } else {
                        // 远程UBS获取余额
                        try {
                            // The URL is ubs.url + /ubs/balance/queryAccount/{sid}/{auth.eventId},
                            // where auth.eventId defaults to "10000".
                            StringBuffer url = new StringBuffer((String) ConfigUtils.getProperty("ubs.url", String.class));
                            url.append("/ubs/balance/queryAccount").append("/").append(sid).append("/").append((String) ConfigUtils
                                    .getProperty("auth.eventId", "10000", String.class));
                            String res = HttpUtils.httpConnectionGet(url.toString());
                            JSONObject jsonObject = JsonUtil.toJsonObj(res);
                            // If the response has no balance field, mainBalance stays 0 and the
                            // check below fails.
                            if (jsonObject.containsKey("balance")) {
                                mainBalance = jsonObject.getLong("balance");
                                RedisOpClient.setAndExpire(RedisKeyUtils.getKey("auth_balance:", sid),
                                        String.valueOf(mainBalance), getBalanceExpire(mainBalance));
                            }
                        } catch (Exception e) {
                            // A failed remote query sets the balance to 1 so the check passes.
                            mainBalance = 1L;//查询异常，不校验余额
                            logger.error("查询账户余额失败,跳过余额校验", e);
                        }
                    }
                }
                // A balance of 0 or less fails with B_100001. For example, 0 fails and 1 passes.
                if (mainBalance <= 0) {
                    logger.warn("主账号[" + sid + "]余额不足");
                    return BusiErrorCode.B_100001;
                }
                Long appBalance = 0L;
                String appBalanceString = CommonRedisOp
                        .getOneInfoStringCacheOnly(RedisKeyUtils.getKey("auth_app_balance:", appId));
                if (StringUtil.isNotEmpty(appBalanceString)) {
                    appBalance = Long.valueOf(appBalanceString);
                } else {
                    appBalanceString = RedisOpClient.get(RedisKeyUtils.getKey("auth_app_balance:", appId));
                    if (StringUtil.isNotEmpty(appBalanceString)) {
                        appBalance = Long.valueOf(appBalanceString);
                        GlobalCache.setCache(RedisKeyUtils.getKey("auth_app_balance:", appId), appBalance);
                    } else {
                        // 远程UBS获取余额
                        try {
                            StringBuffer url = new StringBuffer(
                                    (String) ConfigUtils.getProperty("ubs.url", String.class));
                            // The app balance URL is ubs.url +
                            // /ubs/balance/queryApp/{sid}/{appId}.
                            url.append("/ubs/balance/queryApp").append("/").append(sid).append("/").append(appId);
                            String res = HttpUtils.httpConnectionGet(url.toString());
                            // A blank response leaves appBalance at 0, which fails with B_100019.
                            if (!StringUtils.isBlank(res)) {
                                JSONObject jsonObject = JsonUtil.toJsonObj(res);
                                if (jsonObject.containsKey("appBalance")) {
                                    appBalance = jsonObject.getLong("appBalance");//存在,直接获取余额
                                    RedisOpClient.setAndExpire(RedisKeyUtils.getKey("auth_app_balance:", appId),
                                            String.valueOf(appBalance), getBalanceExpire(appBalance));
                                } else {//不存在，与sid公用一份余额数据
                                    logger.warn("应用appId=[" + appId + "]余额信息不存在,与主账户共享余额信息!");
                                    // An app without its own balance takes the account balance,
                                    // and that value is cached under the app key.
                                    appBalance = mainBalance;
                                    RedisOpClient.setAndExpire(RedisKeyUtils.getKey("auth_app_balance:", appId),
                                            String.valueOf(appBalance), getBalanceExpire(appBalance));
                                }
                            }
                        } catch (Exception e) {
                            appBalance = 1L;//查询异常，不校验余额
                            logger.error("查询应用余额失败,跳过余额校验", e);
                        }
                    }
                }
                // A zero or negative app balance fails with B_100019.
                if (appBalance <= 0) {
                    logger.warn("应用[" + appId + "]余额不足");
                    return BusiErrorCode.B_100019;
                }
            } else {
                logger.info("不需要校验余额.");
            }
        } else {
            logger.info("主账户[{}]付费模式为后付费，不用校验余额.", sid);

        }

        return busiErrorCode;
    }

    /**
     * 设置出错响应信息
     *
     * @param busiErrorCode
     * @param response
     */
    private void setResponse(BusiErrorCode busiErrorCode, ServiceResponse response) {
        // Copies the enum's code and message onto the response. This is used for success as well
        // as for failures.
        response.setErrorCode(busiErrorCode.getErrCode());
        response.setErrorMsg(busiErrorCode.getErrMsg());
    }

    /**
     * 获得余额缓存过期时间
     *
     * @param balance
     * @return
     */
    private Integer getBalanceExpire(Long balance) {
        // Returns the configured expiry, default 600, for every balance value.
        return (Integer) ConfigUtils.getProperty("cache.balance.缓存时间规则", 600, Integer.class);
    }

}
