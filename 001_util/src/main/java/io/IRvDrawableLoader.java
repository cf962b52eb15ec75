/*
 * Contract for producing an RvDEItemShapeManager from an existing manager, an app state and a
 * frame type.
 */
package io;

import app.appstate.RvAppState;

import view.gen.RvDEItemShapeManager;

public interface IRvDrawableLoader {
    public RvDEItemShapeManager getShapeManager( RvDEItemShapeManager dt, RvAppState m_appState, RvAppState.FrameType frameType );
}
