/*
 * Binds the charging code that the server returns inside the charging root. As an ApiResponse, it
 * also carries the status that BaseRequest checks before it calls onSuccess.
 */
package cn.cmgame.billing.response;

import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.response.ApiResponse;
import cn.cmgame.sdk.xml.StringXmlAdapter;

/**
 * The charging server's answer: &lt;charging&gt;&lt;chargingcode&gt;...&lt;/chargingcode&gt;&lt;/charging&gt;,
 * with the status and message of an ApiResponse.
 */
public class ChargingResponse extends ApiResponse {

	/**
	 * Stays null when the answer has no chargingcode element.
	 */
	private String chargingCode;

	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(ChargingResponse.class, "charging") {

			@Override
			public Resource createInstance() {
				return new ChargingResponse();
			}
		};

		// The parser calls setString with the element's text, and getString serves when the object
		// is written as XML.
		rd.getProperties().put("chargingcode", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((ChargingResponse) r).chargingCode = value;
			}

			@Override
			public String getString(Resource r) {
				return ((ChargingResponse) r).chargingCode;
			}
		});
		return rd;
	}

	public String getChargingCode() {
		return chargingCode;
	}
}
