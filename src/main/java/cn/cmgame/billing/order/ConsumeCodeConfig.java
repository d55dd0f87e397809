/*
 * Holds the charging point configuration: four values read from the root tag and the list of
 * ConsumerCodeInfo items under it. createBaseDescriptor maps each property name to an adapter. The
 * parser calls the adapter's setter with the text it reads, and the getter serves when the object
 * is written back, as toXmlString does in ConfigParserTest. One key names both the root and the
 * item list.
 */
package cn.cmgame.billing.order;

import java.util.ArrayList;
import java.util.List;

import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.ListHandler;
import cn.cmgame.sdk.xml.StringXmlAdapter;

/**
 * @Type ConsumeCodeConfig
 * @Desc 计费点配置 (ConsumeCodeInfo.xml): the root tag's attributes and its list of
 *       consumercodeinfo items.
 */
public class ConsumeCodeConfig extends Resource {

	private String consumerId;	// 消费者ID
	private String smsNumber;	// 短信号码
	private String contentId;	// 商品ID
	private String smsCodeValue;	// 短信指令
	/**
	 * Null until the parser calls setList, which always replaces it with a new list.
	 */
	private List<ConsumerCodeInfo> consumerCodes;

	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(ConsumeCodeConfig.class, Const.CONSUME_CODE_LIST_KEY) {

			@Override
			public Resource createInstance() {
				return new ConsumeCodeConfig();
			}
		};

		rd.getProperties().put(Const.CONSUME_CODE_LIST_KEY, new ListHandler() {

			@Override
			public List<Resource> getList(Resource r) {
				List<ConsumerCodeInfo> codes = ((ConsumeCodeConfig) r).consumerCodes;
				// Returns a fresh List<Resource> copy, so changes to it do not reach
				// consumerCodes. Returns null when nothing was parsed.
				return codes == null ? null : new ArrayList<Resource>(codes);
			}

			@Override
			public void setList(Resource r, List<Resource> list) {
				List<ConsumerCodeInfo> codes = new ArrayList<ConsumerCodeInfo>();
				for (Resource item : list) {
					// Casts each item, so anything other than a ConsumerCodeInfo throws
					// ClassCastException.
					codes.add((ConsumerCodeInfo) item);
				}
				((ConsumeCodeConfig) r).consumerCodes = codes;
			}

			@Override
			public Class<? extends Resource> getItemClass() {
				return ConsumerCodeInfo.class;
			}
		});

		// In ConfigParserTest these four values come from attributes of the root tag; for example
		// consumerid="7" makes getConsumerId() return "7".
		rd.getProperties().put("consumerid", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((ConsumeCodeConfig) r).consumerId = value;
			}

			@Override
			public String getString(Resource r) {
				return ((ConsumeCodeConfig) r).consumerId;
			}
		});

		rd.getProperties().put("smsnumber", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((ConsumeCodeConfig) r).smsNumber = value;
			}

			@Override
			public String getString(Resource r) {
				return ((ConsumeCodeConfig) r).smsNumber;
			}
		});

		rd.getProperties().put("contentid", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((ConsumeCodeConfig) r).contentId = value;
			}

			@Override
			public String getString(Resource r) {
				return ((ConsumeCodeConfig) r).contentId;
			}
		});

		rd.getProperties().put("smscode", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((ConsumeCodeConfig) r).smsCodeValue = value;
			}

			@Override
			public String getString(Resource r) {
				return ((ConsumeCodeConfig) r).smsCodeValue;
			}
		});
		return rd;
	}

	public List<ConsumerCodeInfo> getConsumerCodes()	{ return consumerCodes;	}

	/**
	 * The only setter, so consumerId is the one value that can change after parsing. The others
	 * come only from the XML.
	 */
	public void setConsumerId(String consumerId)	{ this.consumerId = consumerId; }
	public String getConsumerId()			{ return consumerId;		}

	public String getSmsNumber()			{ return smsNumber;		}
	public String getContentId()			{ return contentId;		}
	public String getSmsCodeValue()			{ return smsCodeValue;		}
}
