package com.calbelio.decorationmate.app.restful.api;

import com.calbelio.decorationmate.commons.http.RequestException;

/**
 * 验证码相关数据接口
 *
 */
public interface CodeService {
	/**
	 * 发送验证码
	 * @param mobile_number 手机号
	 * @throws RequestException
	 */
	Object sendCode(String mobile_number) throws RequestException;
	
	/**
	 * 验证验证码
	 * @param mobile_number 手机号
	 * @param code 验证码
	 * @throws RequestException
	 */
	Object verifyCode(String mobile_number, String code) throws RequestException;
}
