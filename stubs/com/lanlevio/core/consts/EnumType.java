/*
 * The error code is the constant's name without its "B_" prefix, so B_101115 gives "101115".
 */
package com.lanlevio.core.consts;

/**
 * Stand-in for the platform's constants: the business error codes that AuthService answers with.
 */
public class EnumType {

	public enum BusiErrorCode {
		B_000000("成功"),
		B_100001("主账号余额不足"),
		B_100005("不合法访问ip"),
		B_100009("受保护的号码"),
		B_100019("应用余额不足"),
		B_101100("Authorization参数不能为空"),
		B_101101("Authorization参数Base64解码失败"),
		B_101102("Authorization参数解码后账户ID为空"),
		B_101103("Authorization参数解码后时间戳为空"),
		B_101104("Authorization参数解码后格式有误"),
		B_101105("主账户ID存在非法字符"),
		B_101106("Authorization参数解码后时间戳过期"),
		B_101108("账户已关闭"),
		B_101109("账户未激活"),
		B_101111("主账户信息不存在"),
		B_101112("参数中主账户ID为空"),
		B_101113("Authorization参数中账户ID跟请求地址中的账户ID不一致"),
		B_101114("Sig参数不能为空"),
		B_101115("Sig校验失败"),
		B_101117("TOKEN不存在"),
		B_101118("主账户ID长度有误"),
		B_102100("应用ID为空"),
		B_102102("应用不存在"),
		B_102103("应用未生效"),
		B_102105("appId与sid不匹配"),
		B_104181("文本内容包含敏感词句"),
		B_105122("已超频"),
		B_200000("IP为空"),
		B_200001("业务类型有误"),
		B_200003("唯一标识为空"),
		B_200004("短信内容为空");

		private final String errMsg;

		BusiErrorCode(String errMsg) {
			this.errMsg = errMsg;
		}

		public String getErrCode() {
			return name().substring(2);
		}

		public String getErrMsg() {
			return errMsg;
		}
	}

}
