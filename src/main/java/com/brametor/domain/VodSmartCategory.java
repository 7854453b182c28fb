/*
 * Pairs a smart package id with a display name; toString prints both, for example
 * VodSmartCategory{smtPkgId=3, name='Kids'}.
 */
package com.brametor.domain;

public class VodSmartCategory 
{

	public int smtPkgId;
	public String name;
	
	public VodSmartCategory() { }
	
	public VodSmartCategory(int smtPkgId, String name) {
		this.smtPkgId = smtPkgId;
		this.name = name;
	}

	@Override
	public String toString() {
		return "VodSmartCategory{" +
			"smtPkgId=" + smtPkgId +
			", name='" + name + '\'' +
			'}';
	}
}
