/*
 * Describes whether one feature is blocked by an upgrade rule or by maintenance, and which message
 * to show. CfgMgr.getDisabledFeature fills it in, and showDisabledFeaturePrompt reads it; the
 * constructor defaults leave the feature enabled with stock messages.
 */
package com.caltavik.android.cfgmgr;

public final class CfgMgrDisabledFeature
{
	private String featureKey;
	private String disabledBelowVersion;
	private String upgradeMsg;
	private boolean upgradeRequired;
	private boolean inMaintenance;
	private String maintMsg;
	
	public CfgMgrDisabledFeature() {
		featureKey = "";
		disabledBelowVersion = "0.0";
		upgradeMsg = "This feature requires an application upgrade.";
		upgradeRequired = false;
		inMaintenance = false;
		maintMsg = "This feature is currently undergoing maintenance.  We apologize for the inconvenience.";
	}
	
	public String getFeatureKey() {
		return featureKey;
	}
	public void setFeatureKey(String featureKey) {
		this.featureKey = featureKey;
	}
	
	public String getDisabledBelowVersion() {
		return disabledBelowVersion;
	}
	public void setDisabledBelowVersion(String disabledBelowVersion) {
		this.disabledBelowVersion = disabledBelowVersion;
	}
	
	/**
	 * Upgrade takes precedence over maintenance; an empty result means the feature is not
	 * disabled.
	 */
	public String getDisabledMsg() {
		String msg = "";
		if (upgradeRequired) {
			msg = upgradeMsg;
		}
		else if (inMaintenance) {
			msg = this.getMaintMsg();
		}
		return msg;
	}
	
	public boolean isFeatureDisabled() {
		// True when either flag is set.
		return this.inMaintenance | this.upgradeRequired;
	}
	
	public boolean isUpgradeRequired() {
		return upgradeRequired;
	}
	public void setUpgradeRequired(boolean upgradeRequired) {
		this.upgradeRequired = upgradeRequired;
	}
	
	public boolean isInMaintenance() {
		return inMaintenance;
	}
	public void setInMaintenance(boolean inMaintenance) {
		this.inMaintenance = inMaintenance;
	}
	
	public String getUpgradeMsg() {
		return upgradeMsg;
	}
	public void setUpgradeMsg(String upgradeMsg) {
		this.upgradeMsg = upgradeMsg;
	}
	
	public String getMaintMsg() {
		return maintMsg;
	}
	public void setMaintMsg(String maintMsg) {
		this.maintMsg = maintMsg;
	}
}
