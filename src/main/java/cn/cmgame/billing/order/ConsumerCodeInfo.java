/*
 * Holds one billing point (its consumer code, name and price) as strings, read from a
 * consumercodeinfo XML element through the adapters in createBaseDescriptor or set directly.
 * getPriceValue is the only derived value: it converts the stored price string to an int.
 */
package cn.cmgame.billing.order;

import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.StringXmlAdapter;

/**
 * @Type ConsumerCodeInfo
 * @Desc 计费点信息
 *
 */
public class ConsumerCodeInfo extends Resource {
	
	private String 	consumerCode;	//计费点关联码
	private String 	consumerName;	//计费点名称
	private String 	price;			//计费点金额
	
	/**
	 * Keys are lowercase and match the XML names; each adapter casts to ConsumerCodeInfo, so the
	 * descriptor is tied to this type.
	 */
	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(ConsumerCodeInfo.class, "consumercodeinfo") {

			@Override
			public Resource createInstance() {
				return new ConsumerCodeInfo();
			}
			
		};
		
		rd.getProperties().put("consumercode", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				ConsumerCodeInfo resource = (ConsumerCodeInfo) r;
				resource.consumerCode = value;
			}

			@Override
			public String getString(Resource r) {
				ConsumerCodeInfo resource = (ConsumerCodeInfo) r;
				return resource.consumerCode;
			}
		});
		
		rd.getProperties().put("consumername", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				ConsumerCodeInfo resource = (ConsumerCodeInfo) r;
				resource.consumerName = value;
			}

			@Override
			public String getString(Resource r) {
				ConsumerCodeInfo resource = (ConsumerCodeInfo) r;
				return resource.consumerName;
			}
		});
		
		
		rd.getProperties().put("price", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				ConsumerCodeInfo resource = (ConsumerCodeInfo) r;
				resource.price = value;
			}

			@Override
			public String getString(Resource r) {
				ConsumerCodeInfo resource = (ConsumerCodeInfo) r;
				return resource.price;
			}
		});
		
		return rd;
	}
	
	public void setConsumerCode(String consumerCode) { this.consumerCode = consumerCode; }
	public String getConsumerCode() 	{ return consumerCode; 			 }
	
	public void setConsumerName(String consumerName) { this.consumerName = consumerName; }
	public String getConsumerName() 	{ return consumerName; 			 }
	
	public void setPrice(String price) { this.price = price; }
	public String getPrice() 			{ return price; 			 }

	/**
	 * Integer.valueOf parses a signed decimal string and unboxes it. "200" returns 200, while
	 * "1.5", "" or null throw NumberFormatException and fall through to 0. A result of 0 therefore
	 * can't tell a zero price from a missing or malformed one.
	 */
	public int getPriceValue () {
		try {
			return Integer.valueOf(price);
		} catch (NumberFormatException e) {

		}

		return 0;
	}
	

}
