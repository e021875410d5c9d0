# Sample testcase: passes.
echo "LOG|Scripts|$SQUISH_SCRIPT_DIR"
echo "PASS|Comparison|2 + 2 = 4"
