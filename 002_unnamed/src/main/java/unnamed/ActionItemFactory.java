package unnamed;

import rv3D.NotNull;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;

@SuppressWarnings("nls")
public class ActionItemFactory {

  private final @NotNull AppContext context;

  private static final String[] TEXTS;

  static {
    // Decodes the packed text table, which is stored in two blocks
    String[] texts = new String[21];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char partLength = '\u000e';
    int key = 33;
    boolean lastBlock = false;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 78;
            break;
          case 1:
            mask = 66;
            break;
          case 2:
            mask = 91;
            break;
          case 3:
            mask = 86;
            break;
          case 4:
            mask = 16;
            break;
          case 5:
            mask = 26;
            break;
          default:
            mask = 9;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      texts[count++] = new String(chars).intern();
      if ((pos += partLength) < dataLength) {
        partLength = data.charAt(pos);
        continue;
      }
      if (lastBlock) {
        break;
      }
      data = "";
      dataLength = data.length();
      partLength = '\u0017';
      key = 44;
      lastBlock = true;
      pos = -1;
    }
    TEXTS = texts;
  }

  public static MessageEntry create(AppContext appContext, Request request, FileItem file) {
    return new ActionItemFactory(appContext).build(request, file);
  }

  private ActionItemFactory(@NotNull AppContext context) {
    this.context = context;
  }

  public MessageEntry build(Request request, FileItem item) {
    
    final Logger2[] sources = SourceTable.getCachedItems();
    
    switch (request) {
      case VALIDATION:
        return createDeleteAction(item);
      case CREATION:
        return createPrompt(item);
      case MODIFICATION:
        return createUpdatePrompt(item);
      case ASK_FOR_VALIDATION:
        return createOpenView(item);
      case SHARE:
        if (sources == null) {
          return createPrompt(item);
        } else {
          return null;
        }
      case SHARE_WITH_VALIDATION:
        if (sources == null) {
          return createPrompt(item);
        } else {
          return null;
        }
      case FINALIZE_REFUSAL: {
        ExpandableItemPanel finalizedRefusalPanel = createIgnorePrompt(item);
        finalizedRefusalPanel.setTitle(TEXTS[20]);
        finalizedRefusalPanel.setDescription(item.getStatus() + TEXTS[2]);
        finalizedRefusalPanel.setPrimaryTooltip(TEXTS[4]);
        return finalizedRefusalPanel;
      }
      case FINALIZE_VALIDATION: {
        final ExpandableItemPanel result = createIgnorePrompt(item);
        result.setTitle(TEXTS[19]);
        return result;      
      }
      case REFUSAL_IS_SENT:
        return createNotice(item);

      case DELETION:
        return createIgnorePrompt(item);

      case REFUSAL:
        return createPending(item);

      default:
        Log.LOGGER.error(TEXTS[13]);
        return null;
     
    }
    
  }

  private MessagePanel createNotice(FileItem item) {
    MessagePanel panel = new MessagePanel(context.getPanelRegistry());
    String name = item.getName();
    panel.setMessage(TEXTS[9] + name + TEXTS[0]);
    return panel;
  }
  
  
  private ExpandableItemPanel createOpenView(FileItem item) {

    final String title = TEXTS[10];
    final String heading = item.getName();
    final String status = item.getStatus();
    final String description = item.getDescription();

    // Create overall summary panel
    final ExpandableItemPanel result = new ExpandableItemPanel(context.getPanelRegistry());
    result.setTitle(title);
    result.setHeading(heading);
    result.setStatus(status);
    
    // Hide the remove and subscribe buttons
    result.getSecondaryButton().setVisible(false);
    result.getPrimaryButton().setVisible(false);
    
    ActionListener ac = e ->  {new FileSubmissionDialog(context.getWindow(), 
        context.getPaths(), item, true).showAndGet(); };
    result.addTertiaryListener(ac);
    
    result.setDescription(description);

    return result;
  }

  
  private ExpandableItemPanel createPending(FileItem item) {
    final String title = TEXTS[18] + item.getName(); 
    final String heading = item.getName();
    final String status = item.getStatus();
    final String description = item.getDescription();

    // Create overall summary panel
    final ExpandableItemPanel result = new ExpandableItemPanel(context.getPanelRegistry());
    result.setTitle(title);
    result.setHeading(heading);
    result.setStatus(status);
    
    // Hide the remove button
    result.getSecondaryButton().setVisible(false);

    result.setDescription(description);
    
    ActionListener ac = ItemGroupUtils.createActionListener(item, context, () -> {context.getPanelRegistry().remove(result, true);});
    result.addPrimaryListener(ac);
    result.setPrimaryTooltip(TEXTS[1]);
    // Hide the remove button
    result.getSecondaryButton().setVisible(false);
    result.getTertiaryButton().setVisible(false); // Disable preview
    
    return result;
  }
  
  
  private ExpandableItemPanel createDeleteAction(FileItem item) {

    // Create the body of the panel
    final String title = LocalizedMessage.format(TEXTS[16], item.getName());
    final String heading = item.getName();
    final String status = item.getStatus();
    final String description = item.getDescription();

    // Create overall summary panel
    final ExpandableItemPanel result = new ExpandableItemPanel(context.getPanelRegistry());
    result.setTitle(title);
    result.setHeading(heading);
    result.setStatus(status);
    
    // Hide the remove and subscribe buttons
    result.getSecondaryButton().setVisible(false);
    result.getPrimaryButton().setVisible(false);

    result.setDescription(description);

    // Create the deletion action
    final ActionListener deleteAction = event -> {
        
        try {Files.delete(item.getPath());} 
        catch (IOException t) {
          if (Log.LOGGER != null)
            Log.LOGGER.error(TEXTS[3] + item.getPathText()  + '\n' + t.toString()); 
        }
        
        // Finally, delete the item from the panel list
        context.getActionHandler().refresh();
        context.getPanelRegistry().remove(result, true);
      };

    result.addTertiaryListener(deleteAction);
    
    // Set the tooltip of the delete button
    result.setTertiaryTooltip(LocalizedMessage.format(TEXTS[7]));
    // Hide the remove and subscribe buttons
    result.getSecondaryButton().setVisible(false);
    result.getPrimaryButton().setVisible(false);

    return result;
  }

  /**
   * Creates a panel that lets the user ignore or subscribe to the item.
   * @param item
   * @return
   */
  private ExpandableItemPanel createPrompt(final @NotNull FileItem item) {
    // Create the body of the panel
    final String title = LocalizedMessage.format(TEXTS[17]);
    final String heading = item.getName();
    final String status = item.getStatus();
    final String description = item.getDescription();

    // Create overall summary panel
    final ExpandableItemPanel result = new ExpandableItemPanel(context.getPanelRegistry());
    result.setTitle(title);
    result.setHeading(heading);
    result.setStatus(status);

    // Create ignore action
    final ActionListener deleteAction = (ActionEvent event) -> {
      context.getActionHandler().applyAction(item, UserAction.IGNORE);
      // Delete the item from the panel list
      context.getPanelRegistry().remove(result, true); 
    };
   
    // Create the remove button
    result.setSecondaryTooltip(LocalizedMessage.format(TEXTS[11]));
    result.addSecondaryListener(deleteAction);

    // Create the subscribe button
    final ActionListener subscribeAction = event -> {
      context.getActionHandler().applyAction(item, UserAction.SUBSCRIBE);
      context.getPanelRegistry().remove(result, true);
    };

    result.setPrimaryTooltip(LocalizedMessage.format(TEXTS[8]));
    result.addPrimaryListener(subscribeAction);

    result.setDescription(description);

    // Disable preview
    result.getTertiaryButton().setVisible(false);

    return result;
  }

  private ExpandableItemPanel createUpdatePrompt(FileItem item) {
    // Create the body of the panel
    final String title = LocalizedMessage.format(TEXTS[14]);
    final String heading = item.getName();
    final String status = item.getStatus();
    final String description = item.getDescription();

    // Create overall summary panel
    final ExpandableItemPanel result = new ExpandableItemPanel(context.getPanelRegistry());
    result.setTitle(title);
    result.setHeading(heading);
    result.setStatus(status);

    // Create close action
    final ActionListener deleteAction = (ActionEvent event) -> {
      context.getPanelRegistry().remove(result, true);
    };

    result.setToolTipText(LocalizedMessage.format(TEXTS[12]));
    result.addSecondaryListener(deleteAction);

    // Create update action
    final ActionListener updateAction = (ActionEvent event) -> {
      context.getActionHandler().applyAction(item, UserAction.UPDATE);
      context.getPanelRegistry().remove(result, true);
    };

    result.addPrimaryListener(updateAction);

    // Disable preview
    result.getTertiaryButton().setVisible(false);

    result.setDescription(description);

    return result;
  }

  private ExpandableItemPanel createIgnorePrompt(@NotNull FileItem item) {
    // Create the body of the panel
    final String title = LocalizedMessage.format(TEXTS[5]);
    final String heading = item.getName();
    final String status = item.getStatus();
    final String description = item.getDescription();

    // Create overall summary panel
    final ExpandableItemPanel result = new ExpandableItemPanel(context.getPanelRegistry());
    result.setTitle(title);
    result.setHeading(heading);
    result.setStatus(status);

    // Create remove action
    final ActionListener deleteAction = (ActionEvent event) -> {
      context.getPanelRegistry().remove(result, true);
    };

    result.setSecondaryTooltip(LocalizedMessage.format(TEXTS[6]));
    result.addSecondaryListener(deleteAction);

    // Create the ignore button
    final ActionListener subscribeAction = event -> {
      context.getActionHandler().applyAction(item, UserAction.IGNORE);
      context.getPanelRegistry().remove(result, true);
    };

    result.setPrimaryTooltip(LocalizedMessage.format(TEXTS[15]));
    result.addPrimaryListener(subscribeAction);

    // Disable preview
    result.getTertiaryButton().setVisible(false);

    result.setDescription(description);

    return result;
  }

}
