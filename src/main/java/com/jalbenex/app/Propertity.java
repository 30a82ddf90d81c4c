package com.jalbenex.app;

import com.torterio.androidcore.annotation.HDColumn;
import com.torterio.androidcore.annotation.HDEntity;
import com.torterio.androidcore.annotation.HDId;

/**
 * 本地保存的配置项，id 见 Constance.D_*，value 以编码后的形式保存（AppHelper.encodePropertity）
 */
@HDEntity(tableName = "Propertity")
public class Propertity {

	@HDId(auoIncreateMent = false)
	@HDColumn
	private String id;

	@HDColumn
	private String value;

	/**
	 * Empty constructor for instances filled through the setters.
	 */
	public Propertity() {
	}

	public Propertity(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
