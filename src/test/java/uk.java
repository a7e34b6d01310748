/** 测试用的 uk：由 StageAgentTest 读出字节、插桩后再定义。 */
class uk {

    String name;

    uk() {
    }

    uk(String name) {
        if (name.isEmpty()) return;
        this.name = name;
    }
}
