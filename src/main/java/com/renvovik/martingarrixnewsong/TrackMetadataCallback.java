/*
 * Receives a TrackMetadata result through its single onResult method.
 */
package com.renvovik.martingarrixnewsong;

public interface TrackMetadataCallback
{
	void onResult(TrackMetadata metadata);
}
