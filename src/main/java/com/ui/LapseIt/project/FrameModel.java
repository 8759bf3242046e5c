package com.ui.LapseIt.project;

/**
 * One frame of a project, as listed in the row's framesinfo.
 */
public class FrameModel {
	public String filepath;
	public String timestamp;

	public FrameModel(String filepath, String timestamp) {
		this.filepath = filepath;
		this.timestamp = timestamp;
	}
}
