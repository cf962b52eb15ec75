/*
 * A FlaggedPanel whose top, middle and bottom sections are filled by the CameraEditDialog it holds
 * rather than by its own layout code.
 */
package unnamed;

class DialogFlaggedPanel extends FlaggedPanel {
				final CameraEditDialog builder;
				DialogFlaggedPanel(CameraEditDialog builder, final byte flags) {
								// built after builder is set: the overridden builders need it
								super((byte) 0);
								this.builder = builder;
								this.flags = flags;
								buildPanels();
				}
				@Override
				protected void populateTop() {
								builder.buildPositionPanel(topPanel);
				}
				@Override
				protected void buildMiddlePanel() {
								builder.buildPointListPanel(this, middlePanel);
								populateMiddle();
				}
				@Override
				protected void populateMiddle() {}
				@Override
				protected void buildBottomPanel() {
								builder.buildTablePanel(this, bottomPanel);
								populateBottom();
				}
				@Override
				protected void populateBottom() {}
}
