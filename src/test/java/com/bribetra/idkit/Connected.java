package com.bribetra.idkit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test with the module initialised, its own connection and a temporary folder. */
abstract class Connected {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  IDKit idkit;

  @Before
  public void connect() throws IDKitException {
    IDKit.initModule();
    idkit = new IDKit();
  }

  @After
  public void disconnect() throws Exception {
    idkit.close();
  }
}
