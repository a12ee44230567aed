// Stands in for the host search platform: the anda plug-in only passes a Checkpoint on.
package com.ixsadex.common.models;

public class Checkpoint {
}
