package unnamed;

import java.util.Iterator;

public class SelectionResolver {

    private IPropertySaver node;

    private IPropertySaver target;

    public IPropertySaver getSelected() {
        return target;
    }

    protected String label = LocalizedMessage.format(strings[1], new Object[0]);

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '%';
        int offset = -1;

        // the packed literal holds several segments, each one prefixed by its length
        while (true) {
            offset++;
            decoded[count++] = decode(packed.substring(offset, offset + segmentLength));
            offset += segmentLength;

            if (offset >= packedLength)
                break;

            segmentLength = packed.charAt(offset);
        }

        strings = decoded;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 67;
                    break;
                case 4:
                    mask = 74;
                    break;
                case 5:
                    mask = 2;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (59 ^ mask));
        }

        return new String(chars).intern();
    }

    public boolean hasTarget() {
        return target != null;
    }

    public boolean isSelectable() {
        if (target == null)
            return false;

        if (target instanceof Item3)
            return false;

        return !target.hasParent();
    }

    public SelectionResolver(IPropertySaver node) {

        this.node = node;

        this.target = null;

        if (this.node == null)
            return;

        Project project = this.node.getProject();

        if (project != null && !project.isOpen())
            return;

        resolveFromCurrent();

        resolveOwnerTarget();
    }

    private boolean resolveOwnerTarget() {
        if (this.node instanceof Item3) {
            Item3 item = (Item3) this.node;

            if (this.node instanceof LockedItem) {
                boolean allowOpenChild = (boolean) Settings3.getSetting(Settings3::isOpenChildAllowed, false);

                if (!allowOpenChild)
                    return false;
            }

            if (!Settings3.getInstance().isReadOnly()) {
                if (item.hasPermission((byte) 4)) {
                    this.target = node;
                }
            }
        }

        return this.hasTarget();
    }

    private boolean resolveFromCurrent() {
        String token = Settings3.getToken();

        if (resolveFromParent())
            return true;

        if (this.node instanceof Document3) {
            Document3 document = (Document3) this.node;

            if (isInSameGroup(document)) {
                label = LocalizedMessage.format(strings[0], new Object[0]);

                if (token != null) {
                    return this.hasTarget();
                }
            }

            if (document.isAvailable())
                this.target = node;
        }

        return this.hasTarget();
    }

    private boolean resolveFromParent() {
        if (this.node.hasParent()) {
            Document3 document = (Document3) this.node.getParent();

            if (document.isAvailable())
                this.target = document;
        }

        return this.hasTarget();
    }

    private boolean isInSameGroup(Document3 item) {
        String token = Settings3.getToken();

        DefaultItem currentItem = AppContext2.current() != null ? AppContext2.current().getCurrentItem() : null;

        if (currentItem == null)
            return false;

        AppContext3.getInstance().getOpenElements(true);

        Iterator iterator = AppContext3.getInstance().getOpenElements(true).iterator();

        // without a token the first element and the first document are taken unchecked
        boolean checkNext = token != null;

        while (true) {
            if (checkNext && !iterator.hasNext())
                return false;

            checkNext = true;

            Element2 activeBase = (Element2) iterator.next();

            if (activeBase.getGroupId() != currentItem.getGroupId())
                continue;

            if (!(activeBase instanceof OwnedItem))
                continue;

            OwnedItem activeItem = (OwnedItem) activeBase;

            Document3 document = activeItem.getDocument();

            boolean checkDocument = token != null;

            while (!checkDocument || document != null) {
                checkDocument = true;

                if (document == item) {
                    if (!activeItem.hasPermission((byte) 4))
                        return true;
                    else
                        return false;
                }

                document = document.getParentDocument();
            }
        }
    }

}
