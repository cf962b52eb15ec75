package unnamed;

class DialogFlaggedPanel extends FlaggedPanel {
				final CameraEditDialog builder;
				DialogFlaggedPanel(CameraEditDialog builder, final byte flags) {
								// assigned before super: the superclass constructor already calls the overridden builders
								this.builder = builder;
								super(flags);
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
