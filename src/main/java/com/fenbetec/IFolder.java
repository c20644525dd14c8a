/*
 * Declares a parcelable card folder that gives its cards, name, special type and filtered card
 * lists.
 */
package com.fenbetec;

import android.os.Parcelable;

import java.util.List;

public interface IFolder extends Parcelable {
  List<BizCard> getItemsList();
  String getName();
  void   setSpecialType( String specialType);
  String getSpecialType();
  List<BizCard> getFilteredCards( int filter);
}
