/*
 * Exercises plugin registration on the IDKit instance that Connected provides. A plugin is
 * registered from a temporary file and used to extract a template, which is stored on a User with
 * its properties and read back. The plugin is then unregistered, after which later uses of its UID
 * are expected to fail. A second test checks which registrations are refused.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetra.idkit.IDKit.PluginLocation;
import com.bribetra.idkit.IDKit.PluginTemplateProperties;
import java.io.File;
import org.junit.Before;
import org.junit.Test;

public class PluginTest extends Connected {
  /**
   * An empty file, made fresh in the temporary folder before each test; its path is what gets
   * registered as the plugin library.
   */
  File library;

  @Before
  public void open() throws Exception {
    library = tmp.newFile("plugin.so");
  }

  @Test
  public void registeredPluginsDescribeAndExtract() throws Exception {
    // The temporary folder's name is part of the plugin name, so the name varies with the folder
    // the run was given.
    String name = "extractor-" + library.getParentFile().getName();
    int uid = idkit.registerPlugin(library.getPath(), name, PluginLocation.REGISTRATION_LOCAL);
    // The description is expected to be the registered name, a colon and a space, and then the
    // library path.
    assertEquals(name + ": " + library.getPath(), idkit.getPluginInfo(uid).description);
    byte[] template = idkit.extractPluginTemplate(uid, idkit.convertRawImage2Bmp(Prints.finger(1)), 0);
    assertTrue(template.length > 0);
    User user = new User(idkit);

    PluginTemplateProperties props = new PluginTemplateProperties();
    props.templateType = 3;
    props.bioPosition = 7;
    props.templateQuality = 90;
    user.addPluginTemplate(uid, props, template);
    user.addPluginTemplate(uid, props, new byte[] {1, 2});
    // The same props object is reused, so lowering its quality to 40 here affects only the
    // template replaced at index 1, which becomes {5}.
    props.templateQuality = 40;
    user.setPluginTemplate(1, uid, props, new byte[] {5});
    // getPluginTemplate fills read with the stored properties: the UID the template was added
    // under, bioPosition 7, and quality 40 from the replacement.
    PluginTemplateProperties read = new PluginTemplateProperties();
    assertArrayEquals(new byte[] {5}, user.getPluginTemplate(1, read));
    assertEquals(uid, read.pluginUID);
    assertEquals(7, read.bioPosition);
    assertEquals(40, read.templateQuality);
    assertArrayEquals(template, user.getPluginTemplate(0, read));
    // Removing index 0 leaves only the replaced template, so the count drops from 2 to 1.
    user.removePluginTemplate(0);
    assertEquals(1, user.getPluginTemplateCount());

    idkit.unregisterPlugin(uid, PluginLocation.REGISTRATION_LOCAL);
    // Once the plugin is unregistered, its UID is refused both for lookup and for adding new
    // templates to a user.
    assertCode(IDKitErrorCodes.IENGINE_E_PLUGIN_UNKNOWN, () -> idkit.getPluginInfo(uid));
    assertCode(IDKitErrorCodes.IENGINE_E_PLUGIN_UNKNOWN, () -> user.addPluginTemplate(uid, props, new byte[] {1}));
  }

  @Test
  public void registrationIsChecked() throws Exception {
    String name = "dup-" + library.getParentFile().getName();
    // The temporary root holds no none.so, so this path names an absent file.
    assertCode(IDKitErrorCodes.IENGINE_E_PLUGIN_NOT_FOUND,
        () -> idkit.registerPlugin(tmp.getRoot() + "/none.so", name, PluginLocation.REGISTRATION_LOCAL));
    int uid = idkit.registerPlugin(library.getPath(), name, PluginLocation.REGISTRATION_EVERYWHERE);
    // Registering the same name and library again, this time locally, is expected to be refused as
    // a duplicate while the first registration stands.
    assertCode(IDKitErrorCodes.IENGINE_E_PLUGIN_DUPLICATEID,
        () -> idkit.registerPlugin(library.getPath(), name, PluginLocation.REGISTRATION_LOCAL));
    // Adding 1000 to the only UID registered here gives a UID this test never registered, so
    // extraction is refused.
    assertCode(IDKitErrorCodes.IENGINE_E_PLUGIN_UNKNOWN, () -> idkit.extractPluginTemplate(uid + 1000, new byte[] {1}, 0));
    // The registration is undone with the same location it was made with, REGISTRATION_EVERYWHERE.
    idkit.unregisterPlugin(uid, PluginLocation.REGISTRATION_EVERYWHERE);
  }
}
