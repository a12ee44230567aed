// Stands in for the host search platform: the anda plug-in uses SecurityFilter only as a type.
package com.ixsadex.common.models;

public class SecurityFilter {
}
