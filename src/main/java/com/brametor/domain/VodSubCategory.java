/*
 * Holds a sub-package id, name, description and a pkgId, all public and stored as passed by the
 * constructor; toString prints all four, quoting the two strings.
 */
package com.brametor.domain;

public class VodSubCategory 
{
	public int subPkgId;
	public String name;
	public String description;
	public int pkgId;
	
	public VodSubCategory() { }
	
	public VodSubCategory(int subPkgId, String name, String description, int pkgId) {
		this.subPkgId = subPkgId;
		this.name = name;
		this.description = description;
		this.pkgId = pkgId;
	}

	@Override
	public String toString() {
		return "VodSubCategory{" +
			"subPkgId=" + subPkgId +
			", name='" + name + '\'' +
			", description='" + description + '\'' +
			", pkgId=" + pkgId +
			'}';
	}
}
