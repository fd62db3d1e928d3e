/*
 * Supplies the WebEdit client with the relative paths of three interactive video scripts and one
 * stylesheet through the client resource plugin interface. Both path lists are fixed in the code,
 * and the plugin keeps no state between setUp and tearDown.
 */
package com.galbevo.ps.custom.interactivevideo.webedit.resources;

import com.galbevo.moddev.components.annotations.PublicComponent;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.webedit.plugin.ClientResourcePlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Script and stylesheet sources for the interactive video client.
 */
@PublicComponent(name = "InteractiveVideoClientResourcePlugin")
public class InteractiveVideoClientResourcePlugin implements ClientResourcePlugin {
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Public methods
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void setUp(final BaseContext context) {
    // empty implementation
  }

  /**
   * Nothing is released here because setUp stores neither the context nor anything else.
   */
  @Override
  public void tearDown() {
    // empty implementation
  }

  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  // Plugin interface implementation
  // ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public List<String> getScriptUrls() {
    // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or remove
    // entries, and the paths keep the order written here.
    return Arrays.asList("interactiveVideo/js/interactive-video-players.js",
                         "interactiveVideo/js/interactive-video.js",
                         "interactiveVideo/js/fs-youtube-player.js");
  }

  @Override
  public List<String> getStylesheetUrls() {
    // Collections.singletonList is immutable and always holds exactly this one stylesheet path.
    return Collections.singletonList("interactiveVideo/css/interactive-video.css");
  }
}
