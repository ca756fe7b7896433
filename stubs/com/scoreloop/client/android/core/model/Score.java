// Plain stand-in for the Scoreloop score server's score model, which is not available here.
package com.scoreloop.client.android.core.model;

import java.util.Map;

/**
 * A submitted score: result, level and mode.
 */
public class Score {

	private Double result;
	private Integer level;
	private Integer mode;

	/**
	 * @param context extra values; not used by this stand-in
	 */
	public Score(Double result, Map<String, Object> context) {
		this.result = result;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public Integer getLevel() {
		return level;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Integer getMode() {
		return mode;
	}

	public void setResult(Double result) {
		this.result = result;
	}

	public Double getResult() {
		return result;
	}
}
