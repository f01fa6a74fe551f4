package com.calvorix.coreplugin;

public final class R {

  private R() {
  }

}
