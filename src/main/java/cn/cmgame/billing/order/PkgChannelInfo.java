/*
 * Holds a client package's ID and name plus two channel IDs, all as strings. Instances are built
 * by the descriptor from a pkgchannelinfo XML element, where each lowercase key fills one field
 * through its adapter, or in code with the two-argument constructor and setters. Nothing here
 * checks or combines the values; the class only carries them.
 */
package cn.cmgame.billing.order;

import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.StringXmlAdapter;

public class PkgChannelInfo extends Resource {
	
	private String 	packageId;	//客户端包ID
	private String 	packageName;			//客户端名称
	private String 	channelIdGh;	//渠道号
	private String	channelIdPt;	//渠道号
	
	/**
	 * createInstance needs this no-argument constructor; every field starts null until the XML
	 * adapters or setters fill it.
	 */
	public PkgChannelInfo() {
		
	}
	
	/**
	 * The label argument is stored as packageName; both channel IDs stay null until set.
	 */
	public PkgChannelInfo(String packageId, String label) {
		this.packageId = packageId;
		this.packageName = label;
	}
	
	/**
	 * Every adapter casts its Resource to PkgChannelInfo, so a mismatched instance throws
	 * ClassCastException.
	 */
	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(PkgChannelInfo.class, "pkgchannelinfo") {

			@Override
			public Resource createInstance() {
				return new PkgChannelInfo();
			}
			
		};
		
		rd.getProperties().put("packageid", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				resource.packageId = value;
			}

			@Override
			public String getString(Resource r) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				return resource.packageId;
			}
		});
		
		rd.getProperties().put("packagename", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				resource.packageName = value;
			}

			@Override
			public String getString(Resource r) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				return resource.packageName;
			}
		});
		
		
		// channelid_gh and channelid_pt are separate keys writing separate fields; neither falls
		// back to the other when missing.
		rd.getProperties().put("channelid_gh", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				resource.channelIdGh = value;
			}

			@Override
			public String getString(Resource r) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				return resource.channelIdGh;
			}
		});
		
		rd.getProperties().put("channelid_pt", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				resource.channelIdPt = value;
			}

			@Override
			public String getString(Resource r) {
				PkgChannelInfo resource = (PkgChannelInfo) r;
				return resource.channelIdPt;
			}
		});
		return rd;
	}
	
	/**
	 * The setters write fields directly with no checks, so null or empty values are kept as given.
	 */
	public void setPackageId(String packageId) { 
		this.packageId = packageId; 
	}
	
	public String getPackageId() 	{ return packageId; 			 }
	
	public void setPackageName(String packageName) { 
		this.packageName = packageName; 
	}
	
	public String getPackageName() 	{ return packageName; 			 }
	
	public void setChannelIdGh(String channelIdGh) { 
		this.channelIdGh = channelIdGh; 
	}
	
	public String getChannelIdGh() 	{ return channelIdGh; 			 }
	
	public void setChannelIdPt(String channelIdPt) { 
		this.channelIdPt = channelIdPt; 
	}
	
	public String getChannelIdPt() 	{ return channelIdPt; 			 }
	
}
