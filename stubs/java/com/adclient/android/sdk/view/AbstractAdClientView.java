// Stand-in for the ad service's base ad type, which no registry here serves: it holds the
// listeners that an ad reports to.
package com.adclient.android.sdk.view;

import com.adclient.android.sdk.listeners.ClientAdListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAdClientView {
  protected final List<ClientAdListener> listeners = new ArrayList<ClientAdListener>();

  public void addClientAdListener(ClientAdListener listener) {
    listeners.add(listener);
  }
}
