/*
 * Mutable holder for the last spinner filter and the HD, favorites and streaming flags.
 * FilterOptionsOverlay fills it on phones while saving state and reads it back when rebuilding its
 * view. The filter starts null and all three flags start false.
 */
package com.brivivik.whs.views.overlays;

import com.brivivik.whs.util.db.ShowingFilter;

public class FilterOptionsValue {

  // Filter Values
  private ShowingFilter _filter = null;
  private Boolean _isFavoritesOnly = false;
  private Boolean _isHDOnly = false;
  private boolean _isStreamingOnly = false;

  
  public ShowingFilter get_filter() {
    return _filter;
  }

  public void set_filter(ShowingFilter _filter) {
    this._filter = _filter;
  }

  public Boolean get_isHDOnly() {
    return _isHDOnly;
  }

  public void set_isHDOnly(Boolean _isHDOnly) {
    this._isHDOnly = _isHDOnly;
  }

  public Boolean get_isFavoritesOnly() {
    return _isFavoritesOnly;
  }

  public void set_isFavoritesOnly(Boolean _isFavoritesOnly) {
    this._isFavoritesOnly = _isFavoritesOnly;
  }

  public boolean get_isStreamingOnly() {
    return _isStreamingOnly;
  }

  /**
   * Takes a Boolean but stores a primitive, so the value is unboxed when set.
   */
  public void set_isStreamingOnly(Boolean _isStreamingOnly) {
    this._isStreamingOnly = _isStreamingOnly;
  }

}
